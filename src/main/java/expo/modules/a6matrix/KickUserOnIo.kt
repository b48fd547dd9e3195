package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class KickUserOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val roomId = args[0] as String
    val userId = args[1] as String
    // Arguments go through in received order, unlike inviteUser and setRoomName; the
    // result is dropped.
    withContext(Dispatchers.IO) { module.kickUser(roomId, userId) }
    return Unit
  }
}
