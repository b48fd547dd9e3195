/*
 * Resends an event item of the active room through the timeline, under the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.SendTarget

internal suspend fun A6MatrixModule.retryEventSend(roomId: String, id: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        require(activeRoom == roomId)
        // Throws if no item matches id or it isn't an event.
        val local = synchronized(items) { items.first { it.uniqueId().id == id }.asEvent()!! }
        timeline!!.retrySend(
            local.eventOrTransactionId,
            SendTarget.Event,
        )
    }
}
