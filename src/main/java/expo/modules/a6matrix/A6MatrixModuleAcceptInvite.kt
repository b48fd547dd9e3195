/*
 * Accepts a pending room invite while holding the module mutex: it checks membership, inviter and
 * encryption before joining, re-checks encryption after joining, and releases the room handle
 * however these steps end.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Membership

internal suspend fun A6MatrixModule.acceptRoomInvite(roomId: String) {
  mutex.withLock {
    val room = sdk().getRoom(roomId)
      ?: throw IllegalArgumentException("Чат не найден")

    try {
      if (room.membership() != Membership.INVITED) {
        throw IllegalStateException("Это приглашение уже недоступно.")
      }

      val info = room.roomInfo()
      try {
        val inviter = checkNotNull(info.inviter) {
          "Сервер не указал отправителя приглашения."
        }
        if (inviter.isIgnored) {
          throw IllegalStateException("Сначала разблокируйте отправителя приглашения.")
        }
      } finally {
        // The room info handle is released even when the inviter check throws.
        info.destroy()
      }

      // A room that fails the encryption policy is rejected here, before any join request is sent.
      IncomingPolicy.requireRoom(room.isEncrypted())
      room.join()

      // После входа шифрование проверяется повторно; незашифрованную комнату покидаем.
      if (!room.isEncrypted()) {
        try {
          // If leaving fails, the user is asked to retry rejecting, since the room may still be
          // joined.
          room.leave()
        } catch (error: Exception) {
          throw IllegalStateException(
            "Защита комнаты изменилась, а автоматический выход не подтверждён. Повторите отклонение приглашения."
          )
        }
        throw IllegalStateException(
          "Этот чат не защищён сквозным шифрованием. Отправка заблокирована."
        )
      }
    } finally {
      // Ошибки освобождения комнаты игнорируются.
      try {
        room.destroy()
      } catch (error: Throwable) {
      }
    }
  }
}
