/*
 * Downloads the attachment of a message in the module's active room into an a6-downloads cache
 * folder and returns the file's URI string. Everything runs under the module mutex, and the shared
 * items list is also locked on itself while searched.
 */
package expo.modules.a6matrix

import android.net.Uri
import java.io.File
import kotlinx.coroutines.sync.withLock

internal class A6MatrixFileDownload(
    private val module: A6MatrixModule,
    private val roomId: String,
    private val messageId: String,
) {
    suspend fun run(): String {
        module.mutex.withLock {
            require(module.activeRoom == roomId)
            val client = module.sdk()
            // Captured before the download so the later check compares against the session that
            // was current at the start.
            val lifetime = module.lifetime
            val room = client.getRoom(roomId) ?: throw IllegalArgumentException("Чат не найден")
            val timelineItem = synchronized(module.items) {
                // Throws if no item has this id or if the matching item is not an event.
                module.items.first { it.uniqueId().id == messageId }.asEvent()!!
            }
            // The download stays valid only while this session and client are still the current ones.
            val file = IncomingPolicy.download(client, timelineItem, room.isEncrypted(), File(module.context().cacheDir, "a6-downloads")) {
                lifetime.isCurrent() && module.client === client && !module.authFailed
            }
            return Uri.fromFile(file).toString()
        }
    }
}
