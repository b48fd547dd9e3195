// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): a room's timeline and its items.
package org.matrix.rustcomponents.sdk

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

class TimelineItem internal constructor(private val id: String, private val event: EventTimelineItem?) {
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
) {
  @JvmName("isOwnCall")
  fun isOwn(): Boolean = isOwn
}

class Timeline internal constructor(private val client: Client, private val roomId: String) {
  @Volatile var uniffiIsDestroyed = false
    private set

  private fun later(): Nothing = throw NotImplementedError("the stand-in timeline comes with the rooms and messages issues")

  fun addListener(listener: TimelineListener): TaskHandle = later()

  fun paginateBackwards(numEvents: UShort): Boolean = later()

  fun retryDecryption(sessionIds: List<String>) {}

  fun send(msg: RoomMessageEventContentWithoutRelation): Unit = later()

  fun sendReply(msg: RoomMessageEventContentWithoutRelation, eventId: String): Unit = later()

  fun edit(eventOrTransactionId: EventOrTransactionId, newContent: EditedContent): Unit = later()

  fun redactEvent(eventOrTransactionId: EventOrTransactionId, reason: String?): Unit = later()

  fun retrySend(eventOrTransactionId: EventOrTransactionId, target: SendTarget): Boolean = later()

  fun abortSend(eventOrTransactionId: EventOrTransactionId, target: SendTarget): Boolean = later()

  fun sendReadReceipt(receiptType: ReceiptType, eventId: String): Unit = later()

  fun sendAttachment(params: UploadParameters, attachmentKind: AttachmentKind): SendAttachmentJoinHandle = later()

  fun close() {
    uniffiIsDestroyed = true
  }
}
