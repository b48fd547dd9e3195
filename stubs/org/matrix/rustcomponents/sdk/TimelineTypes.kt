// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): timeline content values.
package org.matrix.rustcomponents.sdk

import uniffi.matrix_sdk_crypto.UtdCause
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode

sealed class TimelineItemContent {
  data class MsgLike(val content: MsgLikeContent) : TimelineItemContent()

  data class FailedToParseMessageLike(val eventType: String, val error: String) : TimelineItemContent()

  data class FailedToParseState(val eventType: String, val stateKey: String, val error: String) : TimelineItemContent()
}

data class MsgLikeContent(val kind: MsgLikeKind, val inReplyTo: InReplyToDetails?)

class InReplyToDetails internal constructor(private val eventId: String) {
  fun eventId(): String = eventId
}

sealed class MsgLikeKind {
  data class Message(val content: MessageContent) : MsgLikeKind()

  data class UnableToDecrypt(val msg: EncryptedMessage) : MsgLikeKind()

  object Redacted : MsgLikeKind()

  class Other internal constructor() : MsgLikeKind()
}

sealed class EncryptedMessage {
  data class MegolmV1AesSha2(val cause: UtdCause) : EncryptedMessage()
}

data class MessageContent(val msgType: MessageType, val body: String, val isEdited: Boolean)

sealed class MessageType {
  data class Text(val content: TextMessageContent) : MessageType()

  data class Image(val content: ImageMessageContent) : MessageType()

  data class Video(val content: VideoMessageContent) : MessageType()

  data class Audio(val content: AudioMessageContent) : MessageType()

  data class File(val content: FileMessageContent) : MessageType()

  data class Notice(val content: NoticeMessageContent) : MessageType()

  data class Emote(val content: EmoteMessageContent) : MessageType()
}

data class TextMessageContent(val body: String, val formatted: String?)

data class NoticeMessageContent(val body: String)

data class EmoteMessageContent(val body: String)

data class ImageMessageContent(val source: MediaSource, val info: ImageInfo?)

data class VideoMessageContent(val source: MediaSource, val info: VideoInfo?)

data class FileMessageContent(val source: MediaSource, val info: FileInfo?)

/** [voice] is set for a voice message: its waveform. */
data class AudioMessageContent(val source: MediaSource, val info: AudioInfo?, val voice: List<Float>?)

class RoomMessageEventContentWithoutRelation internal constructor(internal val msgType: MessageType)

fun messageEventContentNew(msgtype: MessageType): RoomMessageEventContentWithoutRelation = RoomMessageEventContentWithoutRelation(msgtype)

sealed class EditedContent {
  data class RoomMessage(val content: RoomMessageEventContentWithoutRelation) : EditedContent()
}

sealed class EventOrTransactionId {
  data class EventId(val eventId: String) : EventOrTransactionId()

  data class TransactionId(val transactionId: String) : EventOrTransactionId()
}

sealed class EventSendState {
  object NotSentYet : EventSendState()

  data class SendingFailed(val error: String) : EventSendState()

  data class Sent(val eventId: String) : EventSendState()
}

sealed class ProfileDetails {
  data class Ready(val displayName: String?) : ProfileDetails()
}

sealed class ShieldState {
  data class Red(val code: TimelineEventShieldStateCode) : ShieldState()

  data class Grey(val code: TimelineEventShieldStateCode) : ShieldState()

  object None : ShieldState()
}
