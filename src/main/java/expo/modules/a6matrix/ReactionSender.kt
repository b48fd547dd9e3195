/*
 * Drops a queued reaction in the active room, persists the queue, then re-emits the timeline.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.discardPendingReaction(roomId: String, eventId: String, key: String) = mutex.withLock {
  sdk()
  require(activeRoom == roomId) { "Чат закрыт" }
  val operation = reactionOperation(roomId, eventId, key)
  synchronized(items) {
    // Unknown operations throw here, before anything is saved or emitted.
    check(reactionPending.has(operation)) { "Реакция уже отправлена или убрана из очереди." }
    reactionPending.remove(operation)
    saveReactions()
  }
  emitTimeline(roomId)
}
