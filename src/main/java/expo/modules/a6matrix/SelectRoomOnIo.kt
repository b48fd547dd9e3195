/*
 * Selects a room by running a SelectRoomAction for args[0] on the IO pool.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class SelectRoomOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val roomId = args[0] as String
    // Both building and invoking the action happen on the IO pool; its result is returned.
    return withContext(Dispatchers.IO) { SelectRoomAction(module, roomId)() }
  }
}
