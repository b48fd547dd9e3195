/*
 * Opens the active encrypted room under the module mutex. It starts sync, limits room list
 * subscriptions to this room, then retries decryption and paginates back by 30.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.use

internal suspend fun A6MatrixModule.openRoom(roomId: String) {
    mutex.withLock {
        val client = sdk()
        // This lifetime is captured before any suspension so the later check can tell that the
        // session ended meanwhile.
        val lifetime = this.lifetime
        require(activeRoom == roomId)
        IncomingPolicy.requireRoom(client.getRoom(roomId)?.use { it.isEncrypted() } == true)
        check(lifetime.isCurrent()) { "Сессия завершена" }
        requireNotNull(sync).start()
        sync!!.roomListService().setRoomSubscriptions(listOf(roomId))
        // The session may have been replaced or ended while suspended
        check(this.client === client && !authFailed && lifetime.isCurrent()) { "Сессия завершена" }
        requireNotNull(timeline).retryDecryption(emptyList())
        timeline!!.paginateBackwards(30u)
    }
}
