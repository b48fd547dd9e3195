/*
 * Decides whether an incoming Matrix timeline message may be shown and whether its attachment may
 * be fetched, then turns the event into a flat map for the JavaScript side. `assess` is the single
 * gate: it checks room encryption, the SDK's normal and strict shield states and the attachment's
 * encryption metadata and declared size, and returns a `Decision`. `message` merges that
 * `Decision` with `EventClassification` to choose the body, kind and allowed actions. `download`
 * runs `assess` again before it writes anything, so a file is only saved for a message that
 * `message` would also mark as downloadable.
 */
package expo.modules.a6matrix

import java.io.File
import java.util.UUID
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventSendState
import org.matrix.rustcomponents.sdk.EventTimelineItem
import org.matrix.rustcomponents.sdk.MediaSource
import org.matrix.rustcomponents.sdk.MessageContent
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.ProfileDetails
import org.matrix.rustcomponents.sdk.ShieldState
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode

object IncomingPolicy {
  /**
   * Verdict for one event: `allowed` gates showing the content, and `downloadable` is true only
   * when content is allowed and carries a media source. `reason` is empty on success and otherwise
   * names the first check that failed.
   */
  data class Decision(
    val origin: String,
    val trust: String,
    val shield: String,
    val strictShield: String,
    val allowed: Boolean,
    val downloadable: Boolean,
    val reason: String,
  ) {
    /**
     * Renames the fields to the keys the caller expects; `message` appends them after its own
     * keys, and no key is shared between the two maps.
     */
    fun fields(): Map<String, Any?> = mapOf(
      "cryptoOrigin" to origin,
      "senderTrust" to trust,
      "sdkShield" to shield,
      "sdkStrictShield" to strictShield,
      "contentAllowed" to allowed,
      "downloadAllowed" to downloadable,
      "securityReason" to reason,
    )
  }

  /**
   * 20 MiB, that is 20 × 1024 × 1024 = 20,971,520 bytes, used both for the declared size in
   * `assess` and for the real file length in `download`.
   */
  private val MaxMediaBytes = 20UL * 1024UL * 1024UL

  /**
   * Throws `IllegalStateException` with a user-facing message when the room is not end-to-end
   * encrypted.
   */
  fun requireRoom(encrypted: Boolean) {
    check(encrypted) { "Чат без сквозного шифрования заблокирован" }
  }

  fun source(content: MessageContent): MediaSource? = when (val type = content.msgType) {
    is MessageType.File -> type.content.source
    is MessageType.Image -> type.content.source
    is MessageType.Audio -> type.content.source
    is MessageType.Video -> type.content.source
    else -> null
  }

  fun declaredSize(content: MessageContent): ULong? = when (val type = content.msgType) {
    is MessageType.File -> type.content.info?.size
    is MessageType.Image -> type.content.info?.size
    is MessageType.Audio -> type.content.info?.size
    is MessageType.Video -> type.content.info?.size
    else -> null
  }

  /**
   * Yields an empty string when there is no content, the type has no mimetype, or no info; the
   * value is cut to at most 100 characters.
   */
  private fun mimetype(content: MessageContent?): String = when (val type = content?.msgType) {
    is MessageType.File -> type.content.info?.mimetype
    is MessageType.Image -> type.content.info?.mimetype
    is MessageType.Audio -> type.content.info?.mimetype
    is MessageType.Video -> type.content.info?.mimetype
    else -> null
  }.orEmpty().take(100)

  fun encryptedMedia(source: MediaSource): Boolean = runCatching {
    val root = JSONObject(source.toJson())
    val file = root.optJSONObject("file") ?: return@runCatching false
    val key = file.optJSONObject("key") ?: return@runCatching false
    !root.has("url") &&
      file.optString("url").startsWith("mxc://") &&
      file.optString("v") == "v2" &&
      key.optString("alg") == "A256CTR" &&
      key.optString("kty") == "oct" &&
      key.optString("k").isNotEmpty() &&
      file.optString("iv").isNotEmpty() &&
      file.optJSONObject("hashes")?.optString("sha256").orEmpty().isNotEmpty()
  }.getOrDefault(false)

  /**
   * Reduces a shield to its code name, for example a grey `AUTHENTICITY_NOT_GUARANTEED` gives that
   * name, and gives "NONE" when there is no shield.
   */
  private fun code(shield: ShieldState): String = when (shield) {
    is ShieldState.Red -> shield.code.name
    is ShieldState.Grey -> shield.code.name
    ShieldState.None -> "NONE"
  }

  /**
   * Checks run in a fixed order and the first failure wins, so an unencrypted room reports
   * UNENCRYPTED_ROOM even when the content is also missing.
   */
  fun assess(encrypted: Boolean, event: EventTimelineItem): Decision {
    val content = ((event.content as? TimelineItemContent.MsgLike)?.content?.kind as? MsgLikeKind.Message)?.content
    if (!encrypted) return Decision("unknown", "unavailable", "UNAVAILABLE", "UNAVAILABLE", false, false, "UNENCRYPTED_ROOM")
    if (content == null) return Decision("unknown", "unavailable", "UNAVAILABLE", "UNAVAILABLE", false, false, "CONTENT_UNAVAILABLE")
    // A local echo has no shields yet; it is allowed only when it is the user's own and never
    // downloadable.
    if (!event.isRemote) return Decision("local", "pending", "NONE", "NONE", event.isOwn, false, "LOCAL_PENDING")

    // The `false` call gives the authenticity shield and the `true` call gives the strict shield,
    // which also reports identity verification.
    val authenticity = event.lazyProvider.getShields(false)
    val strict = event.lazyProvider.getShields(true)
    val shield = code(authenticity)
    val strictCode = code(strict)
    val origin = if (shield == "SENT_IN_CLEAR") "plaintext" else "encrypted"
    val cryptographicallyCurrent = authenticity is ShieldState.None ||
      (authenticity is ShieldState.Grey && authenticity.code == TimelineEventShieldStateCode.AUTHENTICITY_NOT_GUARANTEED)
    // Any other shield, for example one coded SENT_IN_CLEAR, is rejected with the shield code
    // itself as the reason, and `message` maps some of these codes to specific texts.
    if (!cryptographicallyCurrent) {
      return Decision(origin, "unavailable", shield, strictCode, false, false, shield)
    }

    // A grey not-guaranteed shield counts as trust from key backup. Otherwise a clean strict
    // shield means verified, and a red unverified-identity shield means owner-signed; every other
    // strict state ends with UNKNOWN_TRUST.
    val trusted = when {
      authenticity is ShieldState.Grey &&
        authenticity.code == TimelineEventShieldStateCode.AUTHENTICITY_NOT_GUARANTEED -> "account_backup"
      strict is ShieldState.None -> "verified"
      strict is ShieldState.Red && strict.code == TimelineEventShieldStateCode.UNVERIFIED_IDENTITY -> "owner_signed"
      else -> return Decision("encrypted", "unavailable", shield, strictCode, false, false, "UNKNOWN_TRUST")
    }
    val source = source(content)
    if (source != null && !encryptedMedia(source)) {
      return Decision("encrypted", trusted, shield, strictCode, false, false, "PLAIN_MEDIA")
    }
    // A size is required because the 20 MiB limit can only be enforced on a declared value before
    // download.
    if (source != null && declaredSize(content) == null) {
      return Decision("encrypted", trusted, shield, strictCode, false, false, "MISSING_MEDIA_SIZE")
    }
    // Example: an image declaring 25 × 1024 × 1024 = 26,214,400 bytes exceeds 20,971,520 and is
    // rejected as MEDIA_TOO_LARGE.
    if (source != null && requireNotNull(declaredSize(content)) > MaxMediaBytes) {
      return Decision("encrypted", trusted, shield, strictCode, false, false, "MEDIA_TOO_LARGE")
    }
    return Decision("encrypted", trusted, shield, strictCode, true, source != null, "")
  }

  /**
   * An empty string means there is no pending send state; any state other than failed or sent
   * counts as queued.
   */
  private fun sendStatus(state: EventSendState?): String = when (state) {
    null -> ""
    is EventSendState.SendingFailed -> "failed"
    is EventSendState.Sent -> "sent"
    else -> "queued"
  }

  /**
   * Returns null for timeline items that are not events.
   */
  fun message(item: TimelineItem, encrypted: Boolean): Map<String, Any?>? {
    val event = item.asEvent() ?: return null
    val content = ((event.content as? TimelineItemContent.MsgLike)?.content?.kind as? MsgLikeKind.Message)?.content
    val type = content?.msgType
    val classified = EventClassification.classify(event.content)
    val security = if (classified.state == EventClassification.State.MESSAGE) {
      assess(encrypted, event)
    } else {
      Decision("unknown", "unavailable", "UNAVAILABLE", "UNAVAILABLE", false, false, classified.reason)
    }
    // A message that failed `assess` becomes REJECTED, so the `MESSAGE` branch below only keeps
    // the unsafe-content text as a fallback.
    val state = if (classified.state == EventClassification.State.MESSAGE && !security.allowed) {
      EventClassification.State.REJECTED
    } else {
      classified.state
    }
    // `content` is non-null here because `assess` returns CONTENT_UNAVAILABLE, which is not
    // allowed, whenever it is null.
    val body = if (state == EventClassification.State.MESSAGE && security.allowed) {
      requireNotNull(content).body
    } else when (state) {
      EventClassification.State.MESSAGE -> "Небезопасное содержимое заблокировано"
      EventClassification.State.SYSTEM -> "Системное событие чата"
      EventClassification.State.UNSUPPORTED -> "Неподдерживаемое событие чата"
      EventClassification.State.DECRYPTION_PENDING -> "Ожидание ключей шифрования"
      EventClassification.State.DECRYPTION_FAILED -> "История недоступна на этом устройстве"
      // Texts are chosen by reason; unknown reasons and shield codes share the generic blocked
      // text.
      EventClassification.State.REJECTED -> when (security.reason) {
        "PLAIN_MEDIA" -> "Незашифрованное вложение заблокировано"
        "SENT_IN_CLEAR" -> "Сообщение без шифрования заблокировано"
        "MISSING_MEDIA_SIZE" -> "Размер вложения не подтверждён"
        "MEDIA_TOO_LARGE" -> "Размер вложения превышает 20 МБ"
        else -> "Небезопасное содержимое заблокировано"
      }
    }
    // Branch order matters: system and blocked are decided before the media type, so a rejected
    // audio event shows as "blocked", not "audio".
    val kind = when {
      state == EventClassification.State.SYSTEM || state == EventClassification.State.UNSUPPORTED -> "system"
      state != EventClassification.State.MESSAGE || !security.allowed -> "blocked"
      type is MessageType.Audio -> "audio"
      source(requireNotNull(content)) != null -> "file"
      else -> "text"
    }
    // Every media type reports an empty kind unless the content is allowed.
    val mediaKind = when (type) {
      is MessageType.Image -> if (security.allowed) "image" else ""
      is MessageType.Video -> if (security.allowed) "video" else ""
      is MessageType.File -> if (security.allowed) "file" else ""
      is MessageType.Audio -> if (security.allowed) "audio" else ""
      else -> ""
    }
    // Remote events are always "sent"; local echoes are "failed" or "queued" from their send
    // state.
    val status = if (event.isRemote) "sent" else when (event.localSendState) {
      is EventSendState.SendingFailed -> "failed"
      else -> "queued"
    }
    return mapOf(
      "id" to item.uniqueId().id,
      "sender" to event.sender,
      "own" to event.isOwn,
      "senderName" to ((event.senderProfile as? ProfileDetails.Ready)?.displayName ?: ""),
      "timestamp" to event.timestamp.toDouble(),
      "body" to body,
      "kind" to kind,
      "audioDuration" to if (security.allowed) ((type as? MessageType.Audio)?.content?.info?.duration?.toMillis()?.toDouble() ?: 0.0) else 0.0,
      "voice" to if (security.allowed) ((type as? MessageType.Audio)?.content?.voice != null) else false,
      "mediaKind" to mediaKind,
      "mediaSize" to if (security.allowed && content != null) (declaredSize(content)?.toDouble() ?: 0.0) else 0.0,
      "mediaMime" to if (security.allowed) mimetype(content) else "",
      "status" to status,
      "eventState" to state.wire,
      "eventId" to ((event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId ?: ""),
      "replyTo" to if (security.allowed) (((event.content as? TimelineItemContent.MsgLike)?.content?.inReplyTo)?.eventId() ?: "") else "",
      "editStatus" to if (event.isOwn) sendStatus(event.editSendState) else "",
      "deleteStatus" to if (event.isOwn) sendStatus(event.redactionSendState) else "",
      "edited" to (security.allowed && content != null && content.isEdited),
      "canReply" to (event.isRemote && security.allowed && event.canBeRepliedTo),
      "canEdit" to (event.isRemote && security.allowed && event.isOwn && event.isEditable && type is MessageType.Text),
    ) + security.fields()
  }

  /**
   * Returns a new file in `directory` that the caller owns; `authorized` is polled before
   * fetching, after fetching and after writing so that a session ending mid-download aborts the
   * save.
   */
  suspend fun download(client: Client, event: EventTimelineItem, encrypted: Boolean, directory: File, authorized: () -> Boolean = { true }): File {
    val security = assess(encrypted, event)
    check(security.downloadable && authorized()) {
      "Безопасность вложения не подтверждена. Скачивание заблокировано"
    }
    // These hard casts cannot fail once `downloadable` is true, since `assess` only sets it for
    // message content with a source.
    val content = ((event.content as TimelineItemContent.MsgLike).content.kind as MsgLikeKind.Message).content
    val source = requireNotNull(source(content))
    val original = content.body
    // Example: "my photo?.jpg" becomes "my_photo_.jpg". Names are cut to 120 characters, and a
    // blank result falls back to "attachment".
    val safe = original.replace(Regex("[^\\p{L}\\p{N}._-]"), "_").take(120).ifBlank { "attachment" }
    directory.mkdirs()
    val handle = try {
      // The SDK fetches the media with a generic binary mimetype; any failure is rethrown as
      // `IllegalStateException` carrying a user-facing message.
      client.getMediaFile(source, safe, "application/octet-stream", false, directory.path)
    } catch (e: Exception) {
      throw IllegalStateException("Не удалось проверить или скачать вложение")
    }
    // The random UUID prefix keeps two attachments with the same sanitised name from overwriting
    // each other.
    val temp = File(directory, "${UUID.randomUUID()}-$safe")
    try {
      check(authorized()) { "Сессия завершена" }
      check(handle.persist(temp.path) && temp.isFile) { "Не удалось сохранить файл" }
      // The real length is checked again because the declared size used in `assess` comes from the
      // sender.
      check(temp.length() <= MaxMediaBytes.toLong()) { "Размер вложения превышает 20 МБ" }
      check(authorized()) { "Сессия завершена" }
    } catch (error: Exception) {
      // On any failed check the partial or rejected file is deleted before the error propagates,
      // so nothing unverified stays on disk.
      temp.delete()
      throw error
    } finally {
      // The SDK handle is closed on both success and failure, after the file has been persisted or
      // deleted.
      handle.close()
    }
    return temp
  }
}
