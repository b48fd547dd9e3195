/*
 * Receives typing updates for a room and passes them to sendTypingEvent on the module's background
 * scope.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.TypingNotificationsListener

internal class TypingListener(
  private val module: A6MatrixModule,
  private val me: String,
  private val active: Client,
  private val lifetime: VerificationLifetime,
  private val roomId: String,
  private val room: Room,
) : TypingNotificationsListener {
  override fun call(typingUserIds: List<String>) {
    // Removes the user's own ID and keeps the first three others, so the user plus four others
    // gives three.
    val others = typingUserIds.filter { it != me }.take(3)
    module.background.launch {
      module.sendTypingEvent(active, lifetime, roomId, others, room)
    }
  }
}
