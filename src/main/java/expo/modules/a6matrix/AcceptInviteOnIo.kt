/*
 * Accepts a room invite on the IO pool, taking the room id from the first argument.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AcceptInviteOnIo (private val module: A6MatrixModule) {
    suspend operator fun invoke(args: Array<Any?>) {
        val roomId = args[0] as String
        withContext(Dispatchers.IO) { module.acceptRoomInvite(roomId) }
    }
}
