/*
 * Closes a room on the IO pool through closeRoomIfActive, given its id as the first argument.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CloseRoomOnIo (private val module: A6MatrixModule) {
    @Suppress(
        "UNCHECKED_CAST",
        "USELESS_CAST"
    )
    suspend operator fun invoke(args: Array<Any?>) {
        val roomId = args[0] as String
        withContext(Dispatchers.IO) { module.closeRoomIfActive(roomId) }
    }
}
