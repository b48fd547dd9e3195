/*
 * Emits onTyping with typing members' display names, unless the module is stopping or the client,
 * lifetime or open room has changed.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Room

internal suspend fun A6MatrixModule.sendTypingEvent(
  active: Client,
  lifetime: VerificationLifetime,
  roomId: String,
  others: List<String>,
  room: Room,
) {
  if (
    stopping ||
    client !== active ||
    !lifetime.isCurrent() ||
    activeRoom != roomId
  ) {
    return
  }
  // A failed or blank name lookup yields an empty string, so there is one name per user ID.
  val names =
    others.map { userId ->
      runCatching { room.memberDisplayName(userId) }.getOrNull()?.takeIf { it.isNotBlank() } ?: ""
    }
  sendEvent("onTyping", mapOf("roomId" to roomId, "names" to names))
}
