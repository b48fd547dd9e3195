/*
 * Loads a room's details on the IO pool and returns them; the room id is args[0].
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LoadRoomDetailsOnIo (private val module: A6MatrixModule) {
    @Suppress(
        "UNCHECKED_CAST",
        "USELESS_CAST"
    )
    suspend operator fun invoke(args: Array<Any?>): Any? {
        val roomId = args[0] as String
        return withContext(Dispatchers.IO) { module.loadRoomDetails(roomId) }
    }
}
