/*
 * Sets a room's name on the IO pool, reading room id then name from args.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class SetRoomNameOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val roomId = args[0] as String
    val name = args[1] as String
    // The second argument is handed over first.
    withContext(Dispatchers.IO) { module.setRoomName(name, roomId) }
    // Callers get Unit once setRoomName finishes; its result is not returned.
    return Unit
  }
}
