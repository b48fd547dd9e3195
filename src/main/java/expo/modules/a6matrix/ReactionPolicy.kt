/*
 * Validates custom reaction events from the Matrix timeline and aggregates them for display. read
 * accepts only remote events of the Other message kind that carry no shield, except a red
 * unverified-identity warning on authenticity. Their raw JSON must also agree with the timeline's
 * own event id, sender and room; valid events become Reaction records. groups then filters these
 * by target and visibility and buckets them by key.
 */
package expo.modules.a6matrix

import org.json.JSONObject
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.EventTimelineItem
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.ShieldState
import org.matrix.rustcomponents.sdk.TimelineItemContent
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode

internal object ReactionPolicy {
    const val type = "ru.meldevo.reaction.v1"
    data class Reaction(val event: EventTimelineItem, val id: String, val target: String, val key: String)

    /**
     * A key must be 1 to 64 UTF-16 chars, with no control characters below space and no DEL.
     */
    fun validKey(key: String) = key.isNotEmpty() &&
        key.length <= 64 &&
        key.all { it >= ' ' && it != '\u007F' }

    /**
     * Yields null when no JSON is available, when it exceeds 32,768 chars, or when the provider or
     * parser throws.
     */
    private fun json(event: EventTimelineItem) = runCatching {
        val raw = event.lazyProvider.latestJson()
        if (raw == null || raw.length > 32_768) null else JSONObject(raw)
    }.getOrNull()

    fun isReaction(event: EventTimelineItem) = json(event)?.optString("type") == type

    fun read(roomId: String, event: EventTimelineItem): Reaction? {
        if (!event.isRemote || (event.content as? TimelineItemContent.MsgLike)?.content?.kind !is MsgLikeKind.Other) return null
        val shield = event.lazyProvider.getShields(false)
        val authenticity = event.lazyProvider.getShields(true)
        // Only unshielded events pass; an unverified-identity warning on authenticity is tolerated.
        if (shield !is ShieldState.None ||
            (authenticity !is ShieldState.None && (authenticity as? ShieldState.Red)?.code != TimelineEventShieldStateCode.UNVERIFIED_IDENTITY)
        ) return null
        // Local echoes that have only a transaction id are rejected.
        val id = (event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId ?: return null
        val root = json(event) ?: return null
        // The room_id check applies only when the field is present.
        if (root.optString("type") != type || root.optString("event_id") != id ||
            root.optString("sender") != event.sender || root.has("room_id") && root.optString("room_id") != roomId
        ) return null
        val content = root.optJSONObject("content") ?: return null
        // The as? casts reject non-string values, such as a numeric key.
        val target = content.opt("target_event_id") as? String ?: return null
        val key = content.opt("key") as? String ?: return null
        if (!target.startsWith('$') || target.length > 512 || !validKey(key)) return null
        return Reaction(event, id, target, key)
    }

    /**
     * A pending or sent redaction hides the reaction, while a failed redaction keeps it shown.
     */
    fun visible(reaction: Reaction) = reaction.event.redactionSendState == null || reaction.event.redactionSendState is EventSendState.SendingFailed

    /**
     * Rows are sorted by key; count is distinct senders, so two reactions from alice plus one from
     * bob give 2.
     */
    fun groups(reactions: List<Reaction>, target: String): List<Map<String, Any>> = reactions.filter { it.target == target && visible(it) }.groupBy { it.key }.toSortedMap().map { (key, rows) ->
        mapOf("key" to key, "count" to rows.map { it.event.sender }.distinct().size,
            "mine" to rows.any { it.event.isOwn },
            "failed" to rows.any { it.event.isOwn && it.event.redactionSendState is EventSendState.SendingFailed })
    }
}
