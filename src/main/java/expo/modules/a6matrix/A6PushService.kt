package expo.modules.a6matrix

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Точка входа FCM. Data-push несёт идентификаторы {room_id, event_id}; событие
 * загружается до 20 s, после чего публикуется локальное уведомление. При ошибке
 * или таймауте уведомление показывается без загруженных данных.
 */
class A6PushService : FirebaseMessagingService() {

  override fun onNewToken(token: String) {
    // Токен здесь не обрабатывается.
  }

  override fun onMessageReceived(remoteMessage: RemoteMessage) {
    val data = remoteMessage.data
    // Absent keys become empty strings, so a push without event_id falls into the read-marker
    // branch below.
    val roomId = data["room_id"].orEmpty()
    val eventId = data["event_id"].orEmpty()

    // Push без event_id — маркер прочтения: при unread == "0" снимаем все
    // уведомления.
    if (eventId.isEmpty()) {
      if (data["unread"] == "0") {
        PushNotifier.cancelAll(applicationContext)
      }
      return
    }

    // Чат открыт на экране — плашка не нужна.
    if (roomId.isEmpty() || (PushStore.foreground && PushStore.activeRoom == roomId)) return

    // До 20 с на загрузку события; ошибка или таймаут дают null.
    val captured = runBlocking {
      // Blocks this delivery thread for up to 20,000 ms. A timeout or a fetch exception yields
      // null, and the notification is still shown.
      withTimeoutOrNull(20_000L) {
        runCatching { PushNotifier.fetch(applicationContext, roomId, eventId) }.getOrNull()
      }
    }
    PushNotifier.show(applicationContext, roomId, captured)
  }
}
