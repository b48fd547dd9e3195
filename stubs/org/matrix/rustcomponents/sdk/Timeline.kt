// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): a room's timeline and its items.
package org.matrix.rustcomponents.sdk

import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import standin.homeserver.Device
import standin.homeserver.Homeserver
import standin.homeserver.RoomEvent
import standin.homeserver.RoomState
import standin.homeserver.receipt
import standin.homeserver.redact
import standin.homeserver.room
import standin.homeserver.send
import standin.homeserver.trusted
import standin.homeserver.upload
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode

interface TimelineListener {
  fun onUpdate(diff: List<TimelineDiff>)
}

sealed class TimelineDiff {
  data class Append(val values: List<TimelineItem>) : TimelineDiff()

  object Clear : TimelineDiff()

  data class PushFront(val value: TimelineItem) : TimelineDiff()

  data class PushBack(val value: TimelineItem) : TimelineDiff()

  object PopFront : TimelineDiff()

  object PopBack : TimelineDiff()

  data class Insert(val index: UInt, val value: TimelineItem) : TimelineDiff()

  data class Set(val index: UInt, val value: TimelineItem) : TimelineDiff()

  data class Remove(val index: UInt) : TimelineDiff()

  data class Truncate(val length: UInt) : TimelineDiff()

  data class Reset(val values: List<TimelineItem>) : TimelineDiff()
}

class TimelineUniqueId internal constructor(val id: String)

/** [version] changes whenever what the item shows changes. */
class TimelineItem internal constructor(internal val id: String, private val event: EventTimelineItem?, internal val version: String) {
  fun asEvent(): EventTimelineItem? = event

  fun uniqueId(): TimelineUniqueId = TimelineUniqueId(id)
}

class LazyTimelineItemProvider internal constructor(private val shields: (Boolean) -> ShieldState, private val json: String?) {
  fun getShields(strict: Boolean): ShieldState = shields(strict)

  fun latestJson(): String? = json
}

class EventTimelineItem internal constructor(
  val isRemote: Boolean,
  val eventOrTransactionId: EventOrTransactionId,
  val sender: String,
  val senderProfile: ProfileDetails,
  val isOwn: Boolean,
  val isEditable: Boolean,
  val content: TimelineItemContent,
  val timestamp: ULong,
  val localSendState: EventSendState?,
  val editSendState: EventSendState?,
  val redactionSendState: EventSendState?,
  val canBeRepliedTo: Boolean,
  val lazyProvider: LazyTimelineItemProvider,
)

/**
 * The loaded part of a room's history (paged backwards from where it was opened, live after that),
 * then this timeline's own local echoes. Listeners get a Reset, then the changes as diffs: on local
 * actions at once, on the room's other changes with each sync pass.
 */
class Timeline internal constructor(private val client: Client, private val roomId: String) {
  /** A local send: a new event, or an edit or redaction of the sent event [of]. */
  private class Pending(val target: SendTarget, val of: String?, val content: JSONObject) {
    val txnId = "txn-" + UUID.randomUUID()
    val ts = System.currentTimeMillis().toULong()
    var state: EventSendState = EventSendState.NotSentYet
    val key get() = of ?: txnId
  }

  @Volatile var uniffiIsDestroyed = false
    private set

  private val listeners = CopyOnWriteArrayList<TimelineListener>()
  private val pending = ArrayList<Pending>()
  private val ids = HashMap<String, String>()
  private var shown: List<TimelineItem>? = null
  private var start: Int? = null
  private val pass: () -> Unit = {
    if (!uniffiIsDestroyed) runCatching {
      pump()
      refresh()
    }
  }

  fun addListener(listener: TimelineListener): TaskHandle {
    client.checkAlive()
    synchronized(this) {
      val items = shown ?: build().also { shown = it }
      listeners += listener
      listener.onUpdate(listOf(TimelineDiff.Reset(items)))
    }
    client.syncListeners += pass
    return TaskHandle {
      listeners -= listener
      if (listeners.isEmpty()) client.syncListeners -= pass
    }
  }

  /** Loads up to [numEvents] older server events; true once the room's first event is loaded. */
  fun paginateBackwards(numEvents: UShort): Boolean {
    val done = synchronized(this) {
      client.server { Homeserver.room(roomId).events.size }.let { size -> maxOf(0, (start ?: size) - numEvents.toInt()) }
        .also { start = it } == 0
    }
    refresh()
    return done
  }

  /**
   * Does nothing in this stub; the SDK's version tries again to decrypt the timeline's events that
   * were encrypted with those sessions.
   */
  fun retryDecryption(sessionIds: List<String>) {}

  fun send(msg: RoomMessageEventContentWithoutRelation) = queue(Pending(SendTarget.Event, null, EventJson.message(msg.msgType)))

  fun sendReply(msg: RoomMessageEventContentWithoutRelation, eventId: String) = queue(
    Pending(SendTarget.Event, null, EventJson.message(msg.msgType).put("m.relates_to", JSONObject().put("m.in_reply_to", JSONObject().put("event_id", eventId)))),
  )

  fun edit(eventOrTransactionId: EventOrTransactionId, newContent: EditedContent) {
    val shown = when (newContent) {
      is EditedContent.RoomMessage -> EventJson.message(newContent.content.msgType)
    }
    val of = sent(eventOrTransactionId)
    queue(
      Pending(SendTarget.Edit, of, JSONObject(shown.toString()).put("body", "* " + shown.optString("body")).put("m.new_content", shown)
        .put("m.relates_to", JSONObject().put("rel_type", "m.replace").put("event_id", of))),
    )
  }

  fun redactEvent(eventOrTransactionId: EventOrTransactionId, reason: String?) =
    queue(Pending(SendTarget.Redaction, sent(eventOrTransactionId), JSONObject().put("reason", reason)))

  /** Sends a failed one again; false when [target] has no failed send for that id. */
  fun retrySend(eventOrTransactionId: EventOrTransactionId, target: SendTarget): Boolean {
    synchronized(this) {
      val failed = find(eventOrTransactionId, target)?.takeIf { it.state is EventSendState.SendingFailed } ?: return false
      failed.state = EventSendState.NotSentYet
    }
    flush()
    return true
  }

  /** Drops a send that has not reached the server; false when there is none. */
  fun abortSend(eventOrTransactionId: EventOrTransactionId, target: SendTarget): Boolean {
    synchronized(this) { pending.remove(find(eventOrTransactionId, target) ?: return false) }
    refresh()
    return true
  }

  fun sendReadReceipt(receiptType: ReceiptType, eventId: String) = client.server { Homeserver.receipt(roomId, it.userId, eventId) }

  /** On join: uploads the bytes, then sends their message through the send queue (local echo first). */
  fun sendAttachment(params: UploadParameters, attachmentKind: AttachmentKind): SendAttachmentJoinHandle {
    client.checkAlive()
    return SendAttachmentJoinHandle {
      val data = params.source as UploadSource.Data
      val uri = client.server { Homeserver.upload(data.bytes) }
      queue(Pending(SendTarget.Event, null, EventJson.attachment(attachmentKind, data.filename, EventJson.encryptedFile(uri, data.bytes))))
    }
  }

  fun close() {
    uniffiIsDestroyed = true
    client.syncListeners -= pass
    listeners.clear()
  }

  /**
   * A transaction id always throws here, so edits and redactions need an event the server already
   * has; the SDK also lets a local echo that has not been sent yet be edited or redacted.
   */
  private fun sent(id: EventOrTransactionId): String =
    (id as? EventOrTransactionId.EventId)?.eventId ?: throw ClientException("the event is not sent yet")

  private fun find(id: EventOrTransactionId, target: SendTarget): Pending? {
    val key = when (id) {
      is EventOrTransactionId.EventId -> id.eventId
      is EventOrTransactionId.TransactionId -> id.transactionId
    }
    return pending.lastOrNull { it.target == target && it.key == key }
  }

  /**
   * The send is made on the calling thread before this returns, so a failure shows as
   * SendingFailed straight after the call; the SDK's send queue only enqueues here and sends in
   * the background.
   */
  private fun queue(send: Pending) {
    client.checkAlive()
    synchronized(this) { pending += send }
    flush()
  }

  /** Shows the local echo, sends, and shows the outcome. */
  private fun flush() {
    refresh()
    pump()
    refresh()
  }

  /** Sends what is queued, in order, while the client's send queues are enabled. */
  private fun pump() {
    synchronized(this) {
      if (!client.sendQueuesEnabled) return
      pending.filter { it.state is EventSendState.NotSentYet }.forEach { p ->
        try {
          client.server { d ->
            if (p.target == SendTarget.Redaction) Homeserver.redact(roomId, d, p.key, p.content.optString("reason").ifEmpty { null }, p.txnId)
            else Homeserver.send(roomId, d, "m.room.message", p.content.toString(), p.txnId)
          }
          pending -= p
        } catch (e: ClientException) {
          p.state = EventSendState.SendingFailed(e.message.orEmpty())
        }
      }
    }
  }

  private fun refresh() {
    synchronized(this) {
      if (uniffiIsDestroyed || listeners.isEmpty()) return
      val now = build()
      val diff = diff(shown.orEmpty(), now)
      shown = now
      if (diff.isNotEmpty()) listeners.forEach { it.onUpdate(diff) }
    }
  }

  private fun uid(key: String) = ids.getOrPut(key) { "$roomId/${ids.size}" }

  /** The loaded server events as items, then the local echoes that are not on the server yet. */
  private fun build(): List<TimelineItem> = client.server { me ->
    val room = Homeserver.room(roomId)
    val from = start ?: room.events.size.also { start = it }
    val onServer = room.events.mapNotNullTo(HashSet()) { it.txnId }
    val name = Homeserver.accounts[me.userId]?.displayName
    room.events.drop(from).mapNotNull { remote(room, it, me) } +
      pending.filter { it.target == SendTarget.Event && it.txnId !in onServer }.map { p ->
        val event = EventTimelineItem(
          false, EventOrTransactionId.TransactionId(p.txnId), me.userId, ProfileDetails.Ready(name), true, false,
          EventJson.messageItem(p.content, p.content, false), p.ts, p.state, null, null, false,
          LazyTimelineItemProvider({ ShieldState.None }, null),
        )
        TimelineItem(uid(p.txnId), event, p.state.toString())
      }
  }

  private fun remote(room: RoomState, e: RoomEvent, me: Device): TimelineItem? {
    val edit = pending.lastOrNull { it.target == SendTarget.Edit && it.of == e.eventId }
    val redaction = pending.lastOrNull { it.target == SendTarget.Redaction && it.of == e.eventId }
    val content = EventJson.content(room, e, edit?.content?.optJSONObject("m.new_content")) ?: return null
    val kind = (content as? TimelineItemContent.MsgLike)?.content?.kind
    val own = e.sender == me.userId
    val name = Homeserver.accounts[e.sender]?.displayName
    val shields = shield(e, me, false) to shield(e, me, true)
    val event = EventTimelineItem(
      true, EventOrTransactionId.EventId(e.eventId), e.sender, ProfileDetails.Ready(name), own,
      own && (kind as? MsgLikeKind.Message)?.content?.msgType is MessageType.Text, content, e.ts.toULong(), null,
      edit?.state, redaction?.state, kind is MsgLikeKind.Message,
      LazyTimelineItemProvider({ if (it) shields.second else shields.first }, EventJson.json(e)),
    )
    val version = listOf(e.redactedBy, EventJson.edit(room, e)?.eventId, edit?.txnId, edit?.state, redaction?.state, shields, name)
    return TimelineItem(uid(e.txnId?.takeIf { own && it in ids } ?: e.eventId), event, version.joinToString("|"))
  }

  /**
   * None for an encrypted event from a device its owner's identity signs, and in [strict] mode only
   * when [me] has verified that identity too (here: only one's own).
   */
  private fun shield(e: RoomEvent, me: Device, strict: Boolean): ShieldState {
    if (!e.encrypted) return ShieldState.Red(TimelineEventShieldStateCode.SENT_IN_CLEAR)
    val device = Homeserver.accounts[e.sender]?.devices?.get(e.senderDevice)
    val signed = device != null && Homeserver.trusted(device)
    val verified = e.sender == me.userId && Homeserver.trusted(me)
    return if (signed && (!strict || verified)) ShieldState.None else ShieldState.Red(TimelineEventShieldStateCode.UNVERIFIED_IDENTITY)
  }

  /** The changes that turn [old] into [new], matched by unique id. */
  private fun diff(old: List<TimelineItem>, new: List<TimelineItem>): List<TimelineDiff> {
    val out = ArrayList<TimelineDiff>()
    val current = old.toMutableList()
    val keep = new.mapTo(HashSet()) { it.id }
    for (i in current.indices.reversed()) if (current[i].id !in keep) {
      current.removeAt(i)
      out += TimelineDiff.Remove(i.toUInt())
    }
    new.forEachIndexed { i, item ->
      val at = current.indexOfFirst { it.id == item.id }
      if (at == i) {
        if (current[i].version != item.version) out += TimelineDiff.Set(i.toUInt(), item)
        current[i] = item
        return@forEachIndexed
      }
      if (at >= 0) {
        current.removeAt(at)
        out += TimelineDiff.Remove(at.toUInt())
      }
      current.add(i, item)
      out += if (i == current.lastIndex) TimelineDiff.PushBack(item) else TimelineDiff.Insert(i.toUInt(), item)
    }
    return out
  }
}
