/*
 * Cancels a message whose local send failed in the active chat, holding the module mutex for the
 * whole check and abort.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.SendTarget

internal suspend fun A6MatrixModule.abortFailedSend(roomId: String, id: String) {
    mutex.withLock {
        sdk()
        require(activeRoom == roomId) { "Чат закрыт" }
        val item = synchronized(items) { items.firstOrNull { it.uniqueId().id == id }?.asEvent() }
        checkNotNull(item) { "Сообщение не найдено" }
        // Only an own event not yet echoed by the server and marked SendingFailed qualifies; a
        // false result from abortSend raises the same error.
        check(item.isOwn && !item.isRemote && item.localSendState is EventSendState.SendingFailed) {
            "Это сообщение уже отправлено, отменено или недоступно в текущем чате."
        }
        check(timeline!!.abortSend(item.eventOrTransactionId, SendTarget.Event)) {
            "Это сообщение уже отправлено, отменено или недоступно в текущем чате."
        }
    }
}
