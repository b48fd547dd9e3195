/*
 * Retries a failed edit or redaction of the user's own remote message. It holds the module mutex
 * and works only for the active room, and it fails when retrySend does not accept the retry.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.SendTarget

internal suspend fun A6MatrixModule.retrySendAction(roomId: String, target: String, eventId: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        require(activeRoom == roomId)

        // The search runs under the items lock, and items still keyed by a transaction id never
        // match.
        val event = synchronized(items) {
            items.mapNotNull { it.asEvent() }
                .firstOrNull { (it.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId == eventId }
        } ?: error("Сообщение не найдено")

        check(event.isOwn && event.isRemote) { "Можно менять только свои сообщения" }
        // Only "edit" or "delete" pass, and each needs its own send state to be SendingFailed.
        val sendTarget = when (target) {
            "edit" -> {
                check(event.editSendState is EventSendState.SendingFailed)
                SendTarget.Edit
            }
            "delete" -> {
                check(event.redactionSendState is EventSendState.SendingFailed)
                SendTarget.Redaction
            }
            else -> error("Неизвестное действие")
        }

        val accepted = timeline!!.retrySend(event.eventOrTransactionId, sendTarget)
        check(accepted) { "Не удалось повторить действие" }
    }
}
