package expo.modules.a6matrix

import android.content.Context
import expo.modules.kotlin.modules.Module
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent

class A6MatrixModule : Module() {
  @Volatile internal var activeMembers: Int = 0
  internal var activeSession: Map<String, String>? = null
  private var authClose: ConfirmableClose? = null
  @Volatile internal var authFailed: Boolean = false
  private var authListener: TaskHandle? = null
  @Volatile private var awaySince: Long = 0L
  @Volatile internal var client: Client? = null
  private var clientClose: ConfirmableClose? = null
  internal var listener: TaskHandle? = null
  internal var listenerClose: ConfirmableClose? = null
  @Volatile private var ownerGrant: VerificationCommit? = null
  @Volatile internal var ownerTrusted: Boolean = false
  private var pendingShutdown: RetryableShutdown? = null
  @Volatile internal var stopping: Boolean = false
  internal var sync: SyncService? = null
  private var syncClose: ConfirmableClose? = null
  @Volatile internal var timeline: Timeline? = null
  internal var timelineClose: ConfirmableClose? = null
  @Volatile internal var typingHandle: TaskHandle? = null
  internal var verification: DeviceVerification? = null
  internal val mutex = Mutex()

  /** Рабочая область для фоновых операций, не привязанных к вызвавшему их запросу. */
  internal val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  @Volatile internal var activeRoom: String = ""
  @Volatile internal var lifetime: VerificationLifetime = VerificationLifetime()
  internal val items: MutableList<TimelineItem> = mutableListOf()
  internal var reactionPending: JSONObject = JSONObject()
  private var reactionStore: String = ""
  private var reactionSeen: JSONObject = JSONObject()
  private var reactionSeenStore: String = ""

  internal fun saveReactions() = StoreKey.writeSecret(context(), reactionStore, reactionPending.toString())

  /**
   * A JSON array keeps the parts unambiguous even if one contains a separator, e.g. ["r","t","k"].
   */
  internal fun reactionOperation(room: String, target: String, key: String): String =
    JSONArray(listOf(room, target, key)).toString()

  /**
   * Отправляет в JS полный снимок timeline активной комнаты.
   */
  internal fun emitTimeline(roomId: String) {
    // One lock covers the items, reactionSeen and reactionPending updates, so the active-room
    // check and the snapshot cannot interleave with another emit.
    synchronized(items) {
      // Snapshots for a room that is no longer active, or during shutdown or after auth failure,
      // are dropped.
      if (activeRoom != roomId || stopping || authFailed) return
      val reaction = items.mapNotNull { it.asEvent() }.mapNotNull { ReactionPolicy.read(roomId, it) }
      var changed = false
      for (read in reaction) if (!reactionSeen.has(read.id)) {
        reactionSeen.put(read.id, roomId)
        changed = true
      }
      if (changed) {
        // Храним не более 5000 последних увиденных реакций.
        while (reactionSeen.length() > 5000) reactionSeen.remove(reactionSeen.keys().next())
        // Persisted only when new ids were added.
        StoreKey.writeSecret(context(), reactionSeenStore, reactionSeen.toString())
      }
      // A pending reaction is cleared once its "acknowledged" id shows up as our own reaction in
      // this room. Keys are copied to a list before removal so the map is not changed while
      // iterating.
      reactionPending.keys().asSequence().filter {
        val item = reactionPending.getJSONObject(it)
        item.optString("room") == roomId && reaction.any { read -> read.event.isOwn && read.id == item.optString("acknowledged") }
      }.toList().also { acknowledged ->
        if (acknowledged.isNotEmpty()) {
          acknowledged.forEach(reactionPending::remove)
          saveReactions()
        }
      }
      // Read after the cleanup, so acknowledged reactions are not reported as pending.
      val pending = reactionPending.keys().asSequence().map { reactionPending.getJSONObject(it) }
        .filter { it.getString("room") == roomId }.toList()
      val messages = items.mapNotNull { item ->
        val event = item.asEvent() ?: return@mapNotNull null
        val eventId = (event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
        // Reaction events are hidden, and so is any event whose id was once read as a reaction in
        // this room, even if it no longer parses as one.
        if (ReactionPolicy.isReaction(event) || (eventId != null && reactionSeen.optString(eventId) == roomId)) return@mapNotNull null
        val message = IncomingPolicy.message(item, true) ?: return@mapNotNull null
        val id = (event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
        // Only remote events that pass assess carry reactions and pending keys. Local echoes
        // always get empty lists.
        val ownReaction = event.isRemote && IncomingPolicy.assess(true, event).allowed
        message + mapOf("reactions" to if (ownReaction && id != null) ReactionPolicy.groups(reaction, id) else emptyList<Map<String, Any?>>(), "pendingReactions" to if (ownReaction) pending.filter { it.getString("target") == id }.map { it.getString("key") } else emptyList<String>())
      }
      sendEvent("onTimeline", mapOf(
        "roomId" to roomId,
        "messages" to messages,
        "reactionsSupported" to true,
        "voiceSupported" to true,
        "joinedMembers" to activeMembers,
      ))
    }
  }

  internal fun context(): Context = requireNotNull(appContext.reactContext)

  /**
   * The check order decides which error the caller sees: shutdown, then auth failure, then no
   * login.
   */
  internal fun sdk(): Client {
    check(!stopping) { "Завершение сессии ещё выполняется" }
    check(!authFailed) { "Сессия завершена. Войдите снова" }
    return requireNotNull(client) { "Войдите в аккаунт" }
  }

  internal suspend fun latestPreview(room: Room): Map<String, Any?> {
    val event = room.latestEvent()
    try {
      val item = when (event) {
        is LatestEventValue.Remote -> event.content to event.isOwn
        is LatestEventValue.Local -> event.content to true
        else -> return mapOf("previewKind" to "none", "previewBody" to "", "previewOwn" to false)
      }
      val msg = item.first as? TimelineItemContent.MsgLike
      val type = msg?.content?.kind
        ?: return mapOf("previewKind" to "service", "previewBody" to "", "previewOwn" to false)
      val content = (type as? MsgLikeKind.Message)?.content
      val kind = when (val t = content?.msgType) {
        is MessageType.Image -> "image"
        is MessageType.Video -> "video"
        is MessageType.Audio -> if (t.content.voice != null) "voice" else "audio"
        is MessageType.File -> "file"
        // A missing message type means either a redaction or content this code cannot show.
        null -> if (type is MsgLikeKind.Redacted) "deleted" else "unavailable"
        else -> "text"
      }
      // Only text and file previews carry a body, cut to 300 characters.
      val body = if (kind == "text" || kind == "file") content?.body.orEmpty().take(300) else ""
      return mapOf("previewKind" to kind, "previewBody" to body, "previewOwn" to item.second)
    } finally {
      // finally frees the native event on the early returns too.
      event.destroy()
    }
  }

  private suspend fun latestTimestamp(room: Room): ULong {
    val event = room.latestEvent()
    try {
      return when (event) {
        is LatestEventValue.Remote -> event.timestamp
        is LatestEventValue.RemoteInvite -> event.timestamp
        is LatestEventValue.Local -> event.timestamp
        // 0 when the room has no latest event.
        LatestEventValue.None -> 0u
      }
    } finally {
      event.destroy()
    }
  }

}
