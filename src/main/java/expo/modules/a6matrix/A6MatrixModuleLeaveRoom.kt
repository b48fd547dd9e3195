/*
 * Leaves a room under the module mutex, treating an already left or banned room as done, then
 * closes the active room if it was this one.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Membership

internal suspend fun A6MatrixModule.leaveRoom(roomId: String) {
  mutex.withLock {
    val room = sdk().getRoom(roomId)
      ?: throw IllegalArgumentException("Чат не найден")

    try {
      // Повторный вызов для уже покинутой комнаты считается успешным,
      // а неизвестное состояние считается ошибкой.
      when (room.membership()) {
        Membership.INVITED,
        Membership.JOINED -> room.leave()
        Membership.LEFT,
        Membership.BANNED -> Unit
        else -> {
          throw IllegalStateException(
            "Сервер вернул неизвестное состояние чата. Выход не подтверждён."
          )
        }
      }
    } finally {
      // Ошибки освобождения комнаты игнорируются.
      try {
        room.destroy()
      } catch (error: Throwable) {
      }
    }

    // This is reached only when the membership step did not throw, so a failed leave keeps the
    // active room open.
    if (activeRoom == roomId) {
      closeActiveRoom()
    }
  }
}
