/*
 * Invites a user to a room on the IO pool, reading room id then user id from args.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class InviteUserOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    val roomId = args[0] as String
    val userId = args[1] as String
    // The second argument is handed over first.
    withContext(Dispatchers.IO) { module.inviteUser(userId, roomId) }
    // The caller gets Unit, not inviteUser's result, once the invite completes.
    return Unit
  }
}
