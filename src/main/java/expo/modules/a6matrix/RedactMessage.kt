/*
 * Redacts a timeline event with no reason, holding the module mutex while the room is verified and
 * the item is looked up.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.redactMessage(roomId: String, eventId: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        val item = actionEvent(roomId, eventId, true)
        timeline!!.redactEvent(
            item.eventOrTransactionId,
            reason = null,
        )
    }
}
