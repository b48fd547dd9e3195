// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): room events as timeline content.
package org.matrix.rustcomponents.sdk

import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import standin.homeserver.Homeserver
import standin.homeserver.RoomEvent
import standin.homeserver.RoomState

internal object EventJson {
  /** The m.room.message content for [type]. */
  fun message(type: MessageType): JSONObject = when (type) {
    is MessageType.Text -> JSONObject().put("msgtype", "m.text").put("body", type.content.body)
    is MessageType.Notice -> JSONObject().put("msgtype", "m.notice").put("body", type.content.body)
    is MessageType.Emote -> JSONObject().put("msgtype", "m.emote").put("body", type.content.body)
    else -> throw ClientException("media messages are sent with sendAttachment")
  }

  /** The m.room.message content of an attachment of [kind] named [body], uploaded as [file]. */
  fun attachment(kind: AttachmentKind, body: String, file: JSONObject): JSONObject {
    fun info(mimetype: String?, size: ULong?, duration: Duration? = null) =
      JSONObject().put("mimetype", mimetype).put("size", size?.toLong()).put("duration", duration?.toMillis())
    val (msgtype, info) = when (kind) {
      is AttachmentKind.Image -> "m.image" to info(kind.info.mimetype, kind.info.size)
      is AttachmentKind.Video -> "m.video" to info(kind.info.mimetype, kind.info.size, kind.info.duration)
      is AttachmentKind.Audio -> "m.audio" to info(kind.info.mimetype, kind.info.size, kind.info.duration)
      is AttachmentKind.File -> "m.file" to info(kind.info.mimetype, kind.info.size)
      is AttachmentKind.Voice -> "m.audio" to info(kind.info.mimetype, kind.info.size, kind.info.duration)
    }
    val content = JSONObject().put("msgtype", msgtype).put("body", body).put("info", info).put("file", file)
    if (kind is AttachmentKind.Voice) content.put("voice", JSONObject().put("waveform", JSONArray(kind.waveform.map(Float::toDouble))))
    return content
  }

  /** The v2 encrypted-file JSON for an upload at [uri]. */
  fun encryptedFile(uri: String, bytes: ByteArray): JSONObject {
    val sha = Base64.getEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))
    val key = JSONObject().put("alg", "A256CTR").put("kty", "oct").put("k", Homeserver.token(32)).put("ext", true)
      .put("key_ops", JSONArray(listOf("encrypt", "decrypt")))
    return JSONObject().put("url", uri).put("v", "v2").put("key", key).put("iv", Homeserver.token(16))
      .put("hashes", JSONObject().put("sha256", sha))
  }

  /** The message type a m.room.message content describes, or null when it is malformed. */
  fun messageType(content: JSONObject): MessageType? {
    val body = content.optString("body")
    val info = content.optJSONObject("info")
    val mimetype = info?.optString("mimetype")?.takeIf { it.isNotEmpty() }
    val size = info?.takeIf { it.has("size") }?.optLong("size")?.toULong()
    val source = content.optJSONObject("file")?.let { MediaSource(JSONObject().put("file", it).toString()) }
    return when (content.optString("msgtype")) {
      "m.text" -> MessageType.Text(TextMessageContent(body, null))
      "m.notice" -> MessageType.Notice(NoticeMessageContent(body))
      "m.emote" -> MessageType.Emote(EmoteMessageContent(body))
      "m.image" -> MessageType.Image(ImageMessageContent(source ?: return null, info?.let { ImageInfo(null, null, mimetype, size, null, null, null, null, null) }))
      "m.video" -> MessageType.Video(VideoMessageContent(source ?: return null, info?.let { VideoInfo(null, null, null, mimetype, size, null, null, null, null) }))
      "m.file" -> MessageType.File(FileMessageContent(source ?: return null, info?.let { FileInfo(mimetype, size, null, null, null) }))
      "m.audio" -> {
        val duration = info?.takeIf { it.has("duration") }?.let { Duration.ofMillis(it.optLong("duration")) }
        val voice = content.optJSONObject("voice")?.let { v ->
          val wave = v.optJSONArray("waveform") ?: JSONArray()
          List(wave.length()) { wave.optDouble(it).toFloat() }
        }
        MessageType.Audio(AudioMessageContent(source ?: return null, info?.let { AudioInfo(duration, size, mimetype, null) }, voice))
      }
      else -> null
    }
  }

  private fun relation(event: RoomEvent): JSONObject? = runCatching { JSONObject(event.content).optJSONObject("m.relates_to") }.getOrNull()

  /** Whether the event is a replacement (an edit) of another one. */
  fun isEdit(event: RoomEvent): Boolean = relation(event)?.optString("rel_type") == "m.replace"

  /** The latest edit of [event] by its own sender, if any. Call under the homeserver lock. */
  fun edit(room: RoomState, event: RoomEvent): RoomEvent? = room.events.lastOrNull { e ->
    e.sender == event.sender && e.redactedBy == null && isEdit(e) && relation(e)?.optString("event_id") == event.eventId
  }

  /** A m.room.message as the timeline shows it: [shown] (an edit's new content, or [original]), replying as [original] does. */
  fun messageItem(original: JSONObject, shown: JSONObject, edited: Boolean): TimelineItemContent {
    val type = messageType(shown) ?: return TimelineItemContent.FailedToParseMessageLike("m.room.message", "unknown msgtype")
    val reply = original.optJSONObject("m.relates_to")?.optJSONObject("m.in_reply_to")?.optString("event_id")
      ?.takeIf { it.isNotEmpty() }?.let(::InReplyToDetails)
    return TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Message(MessageContent(type, shown.optString("body"), edited)), reply))
  }

  /**
   * What the timeline shows for [event], with its latest edit (or the own [pendingEdit]'s new content)
   * applied; null for events that are not items of their own (state, redactions, edits). Call under
   * the homeserver lock.
   */
  fun content(room: RoomState, event: RoomEvent, pendingEdit: JSONObject? = null): TimelineItemContent? {
    if (event.stateKey != null || event.type == "m.room.redaction" || isEdit(event)) return null
    if (event.redactedBy != null) return TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Redacted, null))
    if (event.type != "m.room.message") return TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Other(), null))
    val original = JSONObject(event.content)
    val shown = pendingEdit ?: edit(room, event)?.let { JSONObject(it.content).optJSONObject("m.new_content") }
    return messageItem(original, shown ?: original, shown != null)
  }

  /** The event as its room's members read it once decrypted; a redacted one keeps no content. */
  fun json(event: RoomEvent): String = JSONObject().put("type", event.type).put("event_id", event.eventId)
    .put("room_id", event.roomId).put("sender", event.sender).put("origin_server_ts", event.ts)
    .put("content", if (event.redactedBy != null) JSONObject() else JSONObject(event.content)).toString()
}
