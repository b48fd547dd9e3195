/*
 * Sends a read receipt for a remote event of the active room that IncomingPolicy allows, holding
 * the module mutex throughout. It then clears the room's unread flag, and emits the timeline again
 * only when the joined member count has changed.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.ReceiptType
import org.matrix.rustcomponents.sdk.use

internal suspend fun A6MatrixModule.markRoomRead(roomId: String, itemId: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        require(activeRoom == roomId)
        val item = synchronized(items) {
            // Look the item up by its unique id while holding the items monitor; a missing or
            // non-event item ends in IllegalStateException.
            items.firstOrNull { it.uniqueId().id == itemId }?.asEvent()
        } ?: throw IllegalStateException("Сообщение не подтверждено")
        check(item.isRemote && IncomingPolicy.assess(true, item).allowed) { "Сообщение не подтверждено" }
        // A receipt needs a real event id, so an item that still has a transaction id is rejected
        // as unsent.
        val eventId = (item.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
            ?: throw IllegalStateException("Сообщение ещё не отправлено")
        timeline!!.sendReadReceipt(ReceiptType.READ, eventId)
        val summary = sdk().getRoom(roomId) ?: return@withLock
        summary.use {
            summary.setUnreadFlag(false)
            // The cap keeps toInt in range: 4000000000u becomes 100000.
            val count = summary.joinedMembersCount().coerceAtMost(100_000u).toInt()
            if (count != activeMembers) {
                activeMembers = count
                emitTimeline(roomId)
            }
        }
    }
}
