package expo.modules.a6matrix

import java.util.UUID
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.use

/** Reserve-first reaction send. */
internal suspend fun A6MatrixModule.sendReaction(roomId: String, eventId: String, key: String) = mutex.withLock {
    verifiedRoom(roomId)
    actionEvent(roomId, eventId)
    require(ReactionPolicy.validKey(key)) { "Некорректная реакция" }
    val registryKey = reactionOperation(roomId, eventId, key)
    val interrupted = synchronized(items) { reactionPending.optJSONObject(registryKey) }
    val known = synchronized(items) { items.mapNotNull { it.asEvent() }.mapNotNull { ReactionPolicy.read(roomId, it) }.filter { it.target == eventId && it.key == key && it.event.isOwn && ReactionPolicy.visible(it) } }
    // Own reactions already visible without a reservation are redacted instead of
    // sending a new reaction with a fresh transaction.
    if (interrupted == null && known.isNotEmpty()) { known.forEach { withTimeout(30_000) { redactReaction(roomId, it) } }; return@withLock }
    // Reusing the interrupted reservation keeps its transaction id, so a resend carries the same
    // id as the first attempt.
    val reserved = interrupted ?: JSONObject().put("room", roomId).put("target", eventId).put("key", key).put("transaction", "a6-reaction-${UUID.randomUUID()}")
    synchronized(items) {
        // New reactions are blocked once 100 are pending; an already-recorded operation is reused.
        if (interrupted == null && reactionPending.length() >= 100)
            throw IllegalStateException("Сначала повторите незавершённые реакции")
        // Saved before the network send, so a timed-out, failed or interrupted send leaves the
        // reservation for the next call to pick up.
        reactionPending.put(registryKey, reserved)
        saveReactions()
    }
    // On error or timeout the reservation is kept, and the timeline is still re-emitted.
    try {
        val eventJson = withTimeout(30_000) {
            val room = sdk().getRoom(roomId)!!
            // The payload carries the reserved transaction id.
            room.use { room.sendRaw("ru.meldevo.reaction.v1", JSONObject().put("target_event_id", eventId).put("key", key).put("org.a6.local_transaction_id", reserved.getString("transaction")).toString()) }
        }
        // The reservation stays in reactionPending after acknowledgement, with the returned event
        // attached to it.
        synchronized(items) { reserved.put("acknowledged", eventJson); saveReactions() }
    } finally { emitTimeline(roomId) }
}
