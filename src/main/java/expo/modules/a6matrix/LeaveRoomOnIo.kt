/*
 * Leaves the room whose id is args[0], running leaveRoom on the IO pool.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class LeaveRoomOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val roomId = args[0] as String
    withContext(Dispatchers.IO) { module.leaveRoom(roomId) }
    // Callers get Unit; leaveRoom's own result is not passed on.
    return Unit
  }
}
