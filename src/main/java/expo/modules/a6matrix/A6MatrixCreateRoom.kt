/*
 * Creates an encrypted, private Matrix room through the module's SDK client and returns the string
 * that createRoom yields. The whole call holds the module mutex, and verified() runs before the
 * client is used.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.CreateRoomParameters
import org.matrix.rustcomponents.sdk.RoomPreset
import org.matrix.rustcomponents.sdk.RoomVisibility

internal class A6MatrixCreateRoom(
    private val module: A6MatrixModule,
    private val name: String,
    private val direct: Boolean,
    private val users: List<String>,
) {
    suspend fun run(): String {
        module.mutex.withLock {
            module.verified()
            val client = module.sdk()
            return client.createRoom(
                CreateRoomParameters(
                    name = name.ifBlank { null },
                    isEncrypted = true,
                    isDirect = direct,
                    visibility = RoomVisibility.Private,
                    preset = RoomPreset.PRIVATE_CHAT,
                    invite = users,
                ),
            )
        }
    }
}
