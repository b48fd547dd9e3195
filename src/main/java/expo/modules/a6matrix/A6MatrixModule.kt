/*
 * Bridges a JavaScript app to the Matrix Rust SDK as an Expo module, and keeps one signed-in
 * session in mutable fields: client, sync service, open timeline, verification and reaction
 * stores. Each async function either hops to Dispatchers.IO or hands the module to a helper.
 * startClientLocked builds an encrypted SQLite-backed client, restores the session, installs an
 * auth-error delegate, attaches verification and starts sync. stopClient captures every handle
 * into a RetryableShutdown that a later call resumes if a step fails. Sending is gated by canSend,
 * and emitTimeline merges timeline items with persisted reaction state into snapshots for
 * JavaScript.
 */
package expo.modules.a6matrix

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.ClientDelegate
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventTimelineItem
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomMessageEventContentWithoutRelation
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion
import org.matrix.rustcomponents.sdk.SqliteStoreBuilder
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.TextMessageContent
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.TimelineItemContent
import org.matrix.rustcomponents.sdk.VerificationState
import org.matrix.rustcomponents.sdk.messageEventContentNew
import org.matrix.rustcomponents.sdk.use
import org.matrix.rustsdk.Android
import uniffi.matrix_sdk.BackupDownloadStrategy
import uniffi.matrix_sdk_common.BackgroundTaskFailureReason
import uniffi.matrix_sdk_crypto.CollectStrategy

class A6MatrixModule : Module() {
  /**
   * Sent as joinedMembers in every onTimeline snapshot and reset to 0 by closeActiveRoom.
   */
  @Volatile internal var activeMembers: Int = 0
  /**
   * Copy of the map given to startClient. attachVerification compares a snapshot against it to
   * detect a session swap during the identity check. Null after stopClient.
   */
  internal var activeSession: Map<String, String>? = null
  private var authClose: ConfirmableClose? = null
  /**
   * Set by the auth-error delegate and by stopClient, and cleared only in startClientLocked after
   * a new client is built. While set, sdk() refuses to return the client.
   */
  @Volatile internal var authFailed: Boolean = false
  private var authListener: TaskHandle? = null
  @Volatile private var awaySince: Long = 0L
  @Volatile internal var client: Client? = null
  private var clientClose: ConfirmableClose? = null
  internal var listener: TaskHandle? = null
  internal var listenerClose: ConfirmableClose? = null
  /**
   * Assigned only inside the verification commit. While null it does not block canSend; once set,
   * its authorized() must not return false.
   */
  @Volatile private var ownerGrant: VerificationCommit? = null
  @Volatile internal var ownerTrusted: Boolean = false
  /**
   * Non-null from the start of a shutdown until every step completes. If a step fails it stays
   * set, so the next stopClient resumes the same shutdown instead of capturing fields that are
   * already cleared.
   */
  private var pendingShutdown: RetryableShutdown? = null
  /**
   * True from the start of a shutdown until it completes. It is checked by sdk(), emitTimeline,
   * restartSync and the auth delegate.
   */
  @Volatile internal var stopping: Boolean = false
  internal var sync: SyncService? = null
  private var syncClose: ConfirmableClose? = null
  @Volatile internal var timeline: Timeline? = null
  internal var timelineClose: ConfirmableClose? = null
  @Volatile internal var typingHandle: TaskHandle? = null
  internal var verification: DeviceVerification? = null
  /**
   * In this file it serializes only restartSync; stopClient does not take it.
   */
  internal val mutex = Mutex()

  /** Рабочая область для фоновых операций, не привязанных к вызвавшему их запросу. */
  internal val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  /**
   * Empty when no room is open. emitTimeline and actionEvent compare against it to reject work for
   * a room that is not open.
   */
  @Volatile internal var activeRoom: String = ""
  /**
   * Replaced on every start and invalidated by auth errors and shutdown. canSend requires it to
   * still be current, so commits from an older session cannot enable sending.
   */
  @Volatile internal var lifetime: VerificationLifetime = VerificationLifetime()
  /**
   * Every access in this file is under synchronized(items), which is the same lock that guards the
   * reaction maps.
   */
  internal val items: MutableList<TimelineItem> = mutableListOf()
  /**
   * Entries carry room, target, key and acknowledged fields. They are persisted as one secret
   * under reactionStore by saveReactions.
   */
  internal var reactionPending: JSONObject = JSONObject()
  private var reactionStore: String = ""
  /**
   * Maps reaction event ids to their room id, so those events are hidden from message lists. It is
   * persisted under reactionSeenStore.
   */
  private var reactionSeen: JSONObject = JSONObject()
  private var reactionSeenStore: String = ""

  /**
   * Entries that call a helper directly run it in the caller's coroutine context; the others
   * switch to Dispatchers.IO here.
   */
  override fun definition() = ModuleDefinition {
    // Inside the builder, this refers to the definition scope, so the outer module instance is
    // captured for the helpers.
    val module = this@A6MatrixModule
    Name("A6Matrix")
    // Names must match those passed to sendEvent; this file emits onTimeline, onStatus and
    // onVerification.
    Events("onTimeline", "onStatus", "onVerification", "onTyping")

    // Calls the locked variant with first left at false, so E2EE initialization is awaited and
    // verification attached before sync starts.
    AsyncFunction("startClient") Coroutine { session: Map<String, String> ->
      withContext(Dispatchers.IO) { startClientLocked(session) }
    }
    AsyncFunction("stopClient") Coroutine { ->
      withContext(Dispatchers.IO) { stopClientLocked() }
    }
    AsyncFunction("checkServer") Coroutine { ->
      withContext(Dispatchers.IO) { checkServerOnIo() }
    }
    AsyncFunction("resumeSync") Coroutine { ->
      withContext(Dispatchers.IO) { resumeSync() }
    }
    AsyncFunction("restoreWithGrant") Coroutine { grant: Map<String, String> ->
      withContext(Dispatchers.IO) { GrantSessionRestore(module, grant).restore() }
    }
    AsyncFunction("completeRecovery") Coroutine { claimId: String ->
      withContext(Dispatchers.IO) { ClaimRecoveryCompletion(module, claimId).complete() }
    }
    AsyncFunction("deleteClaimReceipt") Coroutine { claimId: String ->
      withContext(Dispatchers.IO) { deleteClaimReceipt(module, claimId) }
    }
    // coroutineScope gives the helper a scope bound to this call, so work it launches finishes or
    // is cancelled with the request.
    AsyncFunction("receiptClaim") Coroutine { ->
      coroutineScope { ReceiptClaimOnIo(module)(this, emptyArray()) }
    }
    AsyncFunction("scopedReceiptSummary") Coroutine { request: Map<String, String> ->
      withContext(Dispatchers.IO) { scopedReceiptSummary(module, request) }
    }
    AsyncFunction("logoutAndWipe") Coroutine { request: Map<String, String> ->
      withContext(Dispatchers.IO) { logoutAndWipe(module, request) }
    }
    AsyncFunction("recoverEncryption") Coroutine { key: String ->
      withContext(Dispatchers.IO) { recoverEncryption(module, key) }
    }
    AsyncFunction("loadEncryptionStatus") Coroutine { ->
      loadEncryptionStatusOnIo(module)
    }
    AsyncFunction("verificationStatus") Coroutine { ->
      verificationStatusOnIo(module)
    }
    AsyncFunction("resetBackupKey") Coroutine { ->
      withContext(Dispatchers.IO) { resetBackupKey() }
    }
    AsyncFunction("requestVerification") Coroutine { ->
      coroutineScope { RequestVerificationOnIo(module)(this, emptyArray()) }
    }
    AsyncFunction("acceptVerification") Coroutine { id: String ->
      acceptVerificationOnIo(module, arrayOf(id))
    }
    AsyncFunction("confirmVerification") Coroutine { id: String ->
      confirmVerificationOnIo(module, arrayOf(id))
    }
    AsyncFunction("cancelVerification") Coroutine { id: String, mismatch: Boolean ->
      withContext(Dispatchers.IO) { cancelVerification(id, mismatch) }
    }
    AsyncFunction("loadRoomSummaries") Coroutine { ->
      withContext(Dispatchers.IO) { loadRoomSummaries() }
    }
    AsyncFunction("getDirectRooms") Coroutine { userId: String ->
      withContext(Dispatchers.IO) { getDirectRooms(userId) }
    }
    AsyncFunction("createRoom") Coroutine { name: String, users: List<String>, direct: Boolean ->
      CreateRoomOnIo(module)(arrayOf(name, users, direct))
    }
    AsyncFunction("selectRoom") Coroutine { roomId: String ->
      coroutineScope { SelectRoomOnIo(module)(this, arrayOf(roomId)) }
    }
    AsyncFunction("openRoom") Coroutine { roomId: String ->
      withContext(Dispatchers.IO) { openRoom(roomId) }
    }
    AsyncFunction("closeRoom") Coroutine { roomId: String ->
      CloseRoomOnIo(module)(arrayOf(roomId))
    }
    AsyncFunction("paginateBackwards") Coroutine { roomId: String ->
      PaginateBackwardsOnIo(module)(arrayOf(roomId))
    }
    AsyncFunction("loadRoomDetails") Coroutine { roomId: String ->
      LoadRoomDetailsOnIo(module)(arrayOf(roomId))
    }
    AsyncFunction("inviteUser") Coroutine { roomId: String, userId: String ->
      coroutineScope { InviteUserOnIo(module)(this, arrayOf(roomId, userId)) }
    }
    AsyncFunction("kickUser") Coroutine { roomId: String, userId: String ->
      coroutineScope { KickUserOnIo(module)(this, arrayOf(roomId, userId)) }
    }
    AsyncFunction("setRoomName") Coroutine { roomId: String, name: String ->
      coroutineScope { SetRoomNameOnIo(module)(this, arrayOf(roomId, name)) }
    }
    AsyncFunction("leaveRoom") Coroutine { roomId: String ->
      coroutineScope { LeaveRoomOnIo(module)(this, arrayOf(roomId)) }
    }
    AsyncFunction("acceptInvite") Coroutine { roomId: String ->
      AcceptInviteOnIo(module)(arrayOf(roomId))
    }
    AsyncFunction("ignoreUser") Coroutine { userId: String ->
      ignoreUserOnIo(module, arrayOf(userId))
    }
    AsyncFunction("unignoreUser") Coroutine { userId: String ->
      unignoreUserOnIo(module, arrayOf(userId))
    }
    AsyncFunction("ignoredUsers") Coroutine { ->
      ignoredUsersOnIo(module)
    }
    AsyncFunction("markRoomRead") Coroutine { roomId: String, itemId: String ->
      markRoomReadOnIo(module, arrayOf(roomId, itemId))
    }
    AsyncFunction("sendTyping") Coroutine { roomId: String, active: Boolean ->
      withContext(Dispatchers.IO) { TypingNoticeAction(module, roomId, active)() }
    }
    AsyncFunction("sendText") Coroutine { roomId: String, text: String ->
      withContext(Dispatchers.IO) { sendRoomText(roomId, text) }
    }
    AsyncFunction("sendReply") Coroutine { roomId: String, eventId: String, text: String ->
      sendReplyOnIo(module, roomId, eventId, text)
    }
    AsyncFunction("editMessage") Coroutine { roomId: String, eventId: String, text: String ->
      editMessageOnIo(module, roomId, eventId, text)
    }
    AsyncFunction("redactMessage") Coroutine { roomId: String, eventId: String ->
      RedactMessageOnIo(module)(arrayOf(roomId, eventId))
    }
    AsyncFunction("retryEventSend") Coroutine { roomId: String, id: String ->
      retryEventSendOnIo(module, roomId, id)
    }
    AsyncFunction("abortFailedSend") Coroutine { roomId: String, id: String ->
      abortFailedSendOnIo(module, roomId, id)
    }
    AsyncFunction("retrySendAction") Coroutine { roomId: String, eventId: String, target: String ->
      retrySendActionOnIo(module, roomId, eventId, target)
    }
    AsyncFunction("sendReaction") Coroutine { roomId: String, eventId: String, key: String ->
      withContext(Dispatchers.IO) { sendReaction(roomId, eventId, key) }
    }
    AsyncFunction("discardPendingReaction") Coroutine { roomId: String, eventId: String, key: String ->
      withContext(Dispatchers.IO) { discardPendingReaction(roomId, eventId, key) }
    }
    AsyncFunction("sendFile") Coroutine { roomId: String, uri: String, name: String, mime: String, msgtype: String ->
      withContext(Dispatchers.IO) { sendFileAttachment(roomId, uri, mime, msgtype, name) }
    }
    AsyncFunction("sendVoiceMessage") Coroutine { roomId: String, uri: String, waveform: List<Double> ->
      withContext(Dispatchers.IO) { sendVoiceMessage(roomId, uri, waveform) }
    }
    AsyncFunction("downloadFile") Coroutine { roomId: String, messageId: String ->
      withContext(Dispatchers.IO) { A6MatrixFileDownload(module, roomId, messageId).run() }
    }
    AsyncFunction("setPushLinkPrefix") Coroutine { prefix: String ->
      withContext(Dispatchers.IO) { PushStore.setLinkPrefix(context(), prefix) }
    }

    // Sync is restarted in the background scope so the lifecycle callback returns at once; a
    // failure there does not cancel sibling jobs because of the SupervisorJob.
    OnActivityEntersForeground {
      PushStore.foreground = true
      background.launch { restartSyncOnStart(module) }
    }
    OnActivityEntersBackground {
      PushStore.foreground = false
    }
  }

  /**
   * Writes the whole pending map each time; callers invoke it after every mutation of
   * reactionPending.
   */
  internal fun saveReactions() = StoreKey.writeSecret(context(), reactionStore, reactionPending.toString())

  /**
   * Encodes the triple as a JSON array string, for example room r, target e, key k gives
   * ["r","e","k"].
   */
  internal fun reactionOperation(room: String, target: String, key: String): String =
    JSONArray(listOf(room, target, key)).toString()

  /**
   * Отправляет в JS полный снимок timeline активной комнаты.
   */
  internal fun emitTimeline(roomId: String) {
    // The whole snapshot is built under the items lock, so shutdown's ITEMS_CLEAR step cannot swap
    // the reaction maps halfway through.
    synchronized(items) {
      // Drops snapshots for a room that was closed or a session that is ending.
      if (activeRoom != roomId || stopping || authFailed) return
      val reaction = items.mapNotNull { it.asEvent() }.mapNotNull { ReactionPolicy.read(roomId, it) }
      var changed = false
      // Records reaction ids not seen before and marks the map dirty so it is persisted only when
      // it changed.
      for (read in reaction) if (!reactionSeen.has(read.id)) {
        reactionSeen.put(read.id, roomId)
        changed = true
      }
      if (changed) {
        // Храним не более 5000 последних увиденных реакций.
        while (reactionSeen.length() > 5000) reactionSeen.remove(reactionSeen.keys().next())
        StoreKey.writeSecret(context(), reactionSeenStore, reactionSeen.toString())
      }
      // A pending reaction is acknowledged when an own reaction in the current items has the id
      // stored in its acknowledged field. Such entries are removed and the map saved.
      reactionPending.keys().asSequence().filter {
        val item = reactionPending.getJSONObject(it)
        item.optString("room") == roomId && reaction.any { read -> read.event.isOwn && read.id == item.optString("acknowledged") }
      }.toList().also { acknowledged ->
        if (acknowledged.isNotEmpty()) {
          acknowledged.forEach(reactionPending::remove)
          saveReactions()
        }
      }
      // Pending entries for this room that are still unacknowledged, shown next to their target
      // message.
      val pending = reactionPending.keys().asSequence().map { reactionPending.getJSONObject(it) }
        .filter { it.getString("room") == roomId }.toList()
      val messages = items.mapNotNull { item ->
        val event = item.asEvent() ?: return@mapNotNull null
        val eventId = (event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
        // Hides reaction events and any event already recorded in reactionSeen for this room.
        if (ReactionPolicy.isReaction(event) || (eventId != null && reactionSeen.optString(eventId) == roomId)) return@mapNotNull null
        val message = IncomingPolicy.message(item, true) ?: return@mapNotNull null
        val id = (event.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId
        // Reactions are attached only to remote events that pass IncomingPolicy.assess. Local
        // echoes and rejected events get empty lists.
        val ownReaction = event.isRemote && IncomingPolicy.assess(true, event).allowed
        // reactions are grouped by ReactionPolicy.groups for this event id, and pendingReactions
        // lists the keys of pending entries whose target equals it.
        message + mapOf("reactions" to if (ownReaction && id != null) ReactionPolicy.groups(reaction, id) else emptyList<Map<String, Any?>>(), "pendingReactions" to if (ownReaction) pending.filter { it.getString("target") == id }.map { it.getString("key") } else emptyList<String>())
      }
      // Sends a full snapshot, not a diff, so the JavaScript side can replace its list wholesale.
      sendEvent("onTimeline", mapOf(
        "roomId" to roomId,
        "messages" to messages,
        "reactionsSupported" to true,
        "voiceSupported" to true,
        "joinedMembers" to activeMembers,
      ))
    }
  }

  /**
   * Throws IllegalArgumentException once the React context is gone.
   */
  internal fun context(): Context = requireNotNull(appContext.reactContext)

  /**
   * Checks run in order, so after stopClient, when authFailed is still true, callers get the
   * session-ended message rather than the sign-in one.
   */
  internal fun sdk(): Client {
    check(!stopping) { "Завершение сессии ещё выполняется" }
    check(!authFailed) { "Сессия завершена. Войдите снова" }
    return requireNotNull(client) { "Войдите в аккаунт" }
  }

  /**
   * Maps the room's latest event to previewKind, previewBody and previewOwn. For example, Audio
   * with a voice part gives voice, and a redacted message gives deleted. The event is destroyed in
   * finally, also on the early returns.
   */
  internal suspend fun latestPreview(room: Room): Map<String, Any?> {
    val event = room.latestEvent()
    try {
      // Local events always count as own. RemoteInvite and None yield the none kind.
      val item = when (event) {
        is LatestEventValue.Remote -> event.content to event.isOwn
        is LatestEventValue.Local -> event.content to true
        else -> return mapOf("previewKind" to "none", "previewBody" to "", "previewOwn" to false)
      }
      // Content that is not MsgLike becomes a service preview with an empty body.
      val msg = item.first as? TimelineItemContent.MsgLike
      val type = msg?.content?.kind
        ?: return mapOf("previewKind" to "service", "previewBody" to "", "previewOwn" to false)
      val content = (type as? MsgLikeKind.Message)?.content
      val kind = when (val t = content?.msgType) {
        is MessageType.Image -> "image"
        is MessageType.Video -> "video"
        is MessageType.Audio -> if (t.content.voice != null) "voice" else "audio"
        is MessageType.File -> "file"
        // msgType is null whenever the kind is not Message, so only Redacted maps to deleted and
        // all other kinds to unavailable.
        null -> if (type is MsgLikeKind.Redacted) "deleted" else "unavailable"
        else -> "text"
      }
      // Only text and file previews carry a body, cut to at most 300 characters; media kinds send
      // an empty string.
      val body = if (kind == "text" || kind == "file") content?.body.orEmpty().take(300) else ""
      return mapOf("previewKind" to kind, "previewBody" to body, "previewOwn" to item.second)
    } finally {
      event.destroy()
    }
  }

  internal suspend fun latestTimestamp(room: Room): ULong {
    val event = room.latestEvent()
    try {
      return when (event) {
        is LatestEventValue.Remote -> event.timestamp
        is LatestEventValue.RemoteInvite -> event.timestamp
        is LatestEventValue.Local -> event.timestamp
        // A room with no latest event yields 0.
        LatestEventValue.None -> 0u
      }
    } finally {
      event.destroy()
    }
  }

  /**
   * Trims before validating, so "  hi " is sent as "hi" and whitespace alone is rejected. The
   * 10000 limit counts UTF-16 chars of the trimmed text.
   */
  internal fun plainText(text: String): RoomMessageEventContentWithoutRelation {
    val body = text.trim()
    require(body.isNotEmpty()) { "Введите сообщение." }
    require(body.length <= 10000) { "Сообщение должно быть не длиннее 10000 символов." }
    return messageEventContentNew(
      msgtype = MessageType.Text(content = TextMessageContent(body = body, formatted = null)),
    )
  }

  /**
   * Cancels the typing and timeline listener tasks before closing their handles and the timeline,
   * in the same order stopClient uses. It then resets room state and clears the sync room
   * subscriptions.
   */
  internal suspend fun closeActiveRoom() {
    typingHandle?.cancel()
    typingHandle = null
    listener?.cancel()
    listenerClose?.run()
    listener = null
    listenerClose = null
    timelineClose?.run()
    timeline = null
    timelineClose = null
    activeRoom = ""
    activeMembers = 0
    PushStore.activeRoom = ""
    synchronized(items) { items.clear() }
    sync?.roomListService()?.setRoomSubscriptions(emptyList())
  }
  internal fun storeId(userId: String, deviceId: String) = matrixStoreId(userId, deviceId)
  private fun receiptName(id: String) = "bootstrap-$id"
  /**
   * Derived from the current client's user and device, so it throws through sdk() when no usable
   * client exists.
   */
  internal fun receiptName() = receiptName(storeId(sdk().userId(), sdk().deviceId()))

  /**
   * A stored receipt keeps canSend false until it is removed.
   */
  internal fun receipt(): JSONObject? = StoreKey.readSecret(context(), receiptName())?.let(::JSONObject)
  internal fun scopedReceipt(id: String): JSONObject? = StoreKey.readSecret(context(), receiptName(id))?.let(::JSONObject)
  /**
   * Needs a current lifetime, a trusted owner identity, a grant that is absent or authorized, a
   * verified device and no bootstrap receipt. Evaluation short-circuits left to right.
   */
  internal fun canSend() = lifetime.isCurrent() && ownerTrusted && ownerGrant?.authorized() != false &&
    sdk().encryption().verificationState() == VerificationState.VERIFIED && receipt() == null
  /**
   * Throws IllegalStateException when any canSend condition fails.
   */
  internal fun verified() = check(canSend()) { "Подтвердите устройство или завершите сохранение первого ключа" }

  /**
   * Returns without creating DeviceVerification when the user's own identity is unavailable.
   * Otherwise ownerTrusted starts from that identity's verified state.
   */
  internal suspend fun attachVerification() {
    val session = sdk()
    val identity = session.encryption().userIdentity(session.userId(), true) ?: return
    try {
      ownerTrusted = identity.isVerified()
    } finally {
      identity.close()
    }

    // The commit callback re-checks the session after each suspending step, because stopClient or
    // a restart can run meanwhile and replace the client or session.
    verification = DeviceVerification.create(session, background, { masterKey, commit ->
      check(client === session && !authFailed && receipt() == null) { "Сессия завершена" }
      // The owner's identity must still be verified and carry the same master key.
      val current = requireNotNull(session.encryption().userIdentity(session.userId(), true))
      try {
        check(current.isVerified() && current.masterKey() == masterKey) { "Identity изменилась" }
      } finally {
        current.close()
      }
      // The snapshot is compared again after IdentityCheck.verify, so a session replaced during
      // that call fails the check.
      val snapshot = requireNotNull(activeSession).toMap()
      IdentityCheck.verify(session, snapshot, masterKey)
      currentCoroutineContext().ensureActive()
      check(
        client === session && !authFailed && activeSession == snapshot && receipt() == null &&
          session.encryption().verificationState() == VerificationState.VERIFIED,
      ) { "Сессия завершена" }
      // The grant and owner trust are published only through the commit.
      commit.commit { ownerGrant = commit; ownerTrusted = true }
      // Queues are enabled only after authorization is re-checked. On any failure the commit is
      // invalidated and trust is dropped if this commit still owns the grant.
      try {
        currentCoroutineContext().ensureActive()
        commit.requireAuthorized()
        check(client === session && !authFailed && canSend()) { "Сессия завершена" }
        session.enableAllSendQueues(true)
        commit.requireAuthorized()
        check(client === session && !authFailed && canSend()) { "Сессия завершена" }
        // Retries decryption on the open timeline, if there is one, now that the device is
        // trusted.
        timeline?.retryDecryption(emptyList())
      } catch (error: Exception) {
        commit.invalidate()
        if (client === session && ownerGrant === commit) ownerTrusted = false
        // NonCancellable makes sure queues are disabled even when the failure is a cancellation.
        withContext(NonCancellable) {
          session.enableAllSendQueues(false)
        }
        throw error
      }
    }, { state ->
      if (client === session && !authFailed) sendEvent("onVerification", state)
    }, lifetime = lifetime)
  }

  /**
   * An unknown room makes getRoom return null and fails the check; use closes the room handle
   * afterwards.
   */
  internal suspend fun verifiedRoom(roomId: String) {
    verified()
    check(sdk().getRoom(roomId)?.use { it.isEncrypted() } == true) { "Отправка доступна только в чаты со сквозным шифрованием" }
  }

  /**
   * PushStore.lock serializes starts, so two starts cannot interleave their field assignments.
   */
  internal suspend fun startClient(session: Map<String, String>, first: Boolean = false) {
    PushStore.lock.withLock { startClientLocked(session, first) }
  }

  /**
   * Stops any previous session first and creates a new lifetime before building, so the delegate
   * and verification capture only the new one.
   */
  private suspend fun startClientLocked(session: Map<String, String>, first: Boolean) {
    stopClient()
    cleanDownloads()
    lifetime = VerificationLifetime()
    Android.initialize(context())
    val homeserver = requireNotNull(session["homeserverUrl"])
    // Only the pinned homeserver is accepted.
    require(homeserver == "https://matrix.example") { "Недопустимый сервер" }
    val userId = requireNotNull(session["userId"])
    val deviceId = requireNotNull(session["deviceId"])
    val storeId = storeId(userId, deviceId)
    val storeDir = File(context().noBackupFilesDir, "matrix/$storeId")
    // The store key is loaded per store id and used as the SQLite passphrase for both the data and
    // cache paths.
    val key = StoreKey.load(context(), storeId, storeDir)
    storeDir.mkdirs()
    // Cross-signing is auto-enabled only on first sign-in. Backups are never auto-enabled, and
    // backup keys are downloaded only after a decryption failure.
    val builder = ClientBuilder().homeserverUrl(homeserver).disableWellKnownLookup(true)
      .autoEnableCrossSigning(first)
      .autoEnableBackups(false)
      .roomKeyRecipientStrategy(CollectStrategy.IDENTITY_BASED_STRATEGY)
      .backupDownloadStrategy(BackupDownloadStrategy.AFTER_DECRYPTION_FAILURE)
      .sqliteStore(SqliteStoreBuilder(storeDir.path, storeDir.path).passphrase(key))
    val localClient = builder.build()
    // The client is published before the delegate is installed, so sdk() can return it below.
    client = localClient
    clientClose = ConfirmableClose({ localClient.uniffiIsDestroyed }, localClient::close)
    // Clears the flag that stopClient left set; without this, sdk() would throw right away.
    authFailed = false
    val sourceClient = sdk()
    val verificationLifetime = lifetime
    // Ignores errors from a replaced client, during shutdown, or after the lifetime was
    // invalidated. The first accepted error invalidates the lifetime, forgets push data, emits
    // SESSION_EXPIRED and stops the client in the background if it is still current.
    val delegate = sourceClient.setDelegate(object : ClientDelegate {
      override fun didReceiveAuthError(isSoftLogout: Boolean) {
        if (client !== sourceClient || stopping || !verificationLifetime.isCurrent()) return
        authFailed = true
        verificationLifetime.invalidate()
        PushStore.forget(context())
        sendEvent("onStatus", mapOf("status" to "SESSION_EXPIRED"))
        background.launch { if (client === sourceClient) stopClient() }
      }

      override fun onBackgroundTaskErrorReport(taskName: String, error: BackgroundTaskFailureReason) {}
    })
    authListener = delegate
    authClose = delegate?.let { handle -> ConfirmableClose({ handle.uniffiIsDestroyed }, handle::close) }
    sdk().restoreSession(
      Session(
        requireNotNull(session["accessToken"]),
        null,
        userId,
        deviceId,
        homeserver,
        null,
        SlidingSyncVersion.NATIVE
      )
    )
    // Stored only after restoreSession succeeds, so a failed restore leaves it null.
    activeSession = session.toMap()
    // Reaction stores are named per store id, so different accounts or devices do not share state.
    synchronized(items) {
      reactionStore = "reaction-pending-${storeId(userId, deviceId)}"
      reactionSeenStore = "reaction-seen-${storeId(userId, deviceId)}"
      reactionSeen = StoreKey.readSecret(context(), reactionSeenStore)?.let(::JSONObject) ?: JSONObject()
      reactionPending = StoreKey.readSecret(context(), reactionStore)?.let(::JSONObject) ?: JSONObject()
    }
    // On first sign-in, E2EE initialization is not awaited and verification is not attached, which
    // keeps canSend false.
    if (!first) sdk().encryption().waitForE2eeInitializationTasks()
    if (!first) attachVerification()
    // Send queues start enabled only for an existing session that already passes canSend.
    sdk().enableAllSendQueues(!first && canSend())
    sync = sdk().syncService().withOfflineMode().finish()
    syncClose = sync?.let { s -> ConfirmableClose({ s.uniffiIsDestroyed }, s::close) }
    // Push state is saved only after sync has started, so PushStore never holds a client whose
    // sync failed to start.
    sync!!.start()
    PushStore.save(context(), session)
    PushStore.client = client
    PushStore.sync = sync
  }

  /**
   * Looks the event up by event id among the open room's items; transaction ids never match. It
   * must be remote, pass IncomingPolicy.assess and, when own is set, belong to the user.
   */
  internal fun actionEvent(roomId: String, eventId: String, own: Boolean = false): EventTimelineItem {
    require(activeRoom == roomId) { "Чат закрыт" }
    val event = synchronized(items) { items.mapNotNull { it.asEvent() }
      .firstOrNull { (it.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId == eventId } }
    check(event != null && event.isRemote && IncomingPolicy.assess(true, event).allowed) { "Сообщение недоступно" }
    check(!own || event.isOwn) { "Можно менять только свои сообщения" }
    return event
  }

    /**
     * Stop errors are ignored. After stopping, the sync identity and flags are checked again
     * because stopClient can clear them concurrently.
     */
    internal suspend fun restartSync() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = sync ?: return@withContext
            if (stopping || authFailed) return@withContext
            runCatching { current.stop() }
            if (sync !== current || stopping || authFailed) return@withContext
            current.start()
        }
    }

    /**
     * The first call captures all handles, clears the fields at once and sets stopping and
     * authFailed. A later call reuses pendingShutdown, and each step acts on the captured
     * instances.
     */
    internal suspend fun stopClient() {
        PushStore.client = null
        PushStore.sync = null
        typingHandle?.cancel()
        typingHandle = null
        val shutdown = pendingShutdown ?: run {
            // Handles are captured before the fields are cleared, so each step acts on the original instance.
            val lifetime = this.lifetime
            val ownerGrant = this.ownerGrant
            val client = this.client
            val activeSession = this.activeSession
            val verification = this.verification
            val authListener = this.authListener
            val listener = this.listener
            val timeline = this.timeline
            val sync = this.sync
            val authClose = this.authClose
            val listenerClose = this.listenerClose
            val timelineClose = this.timelineClose
            val syncClose = this.syncClose
            val clientClose = this.clientClose
            RetryableShutdown(
                listOf(
                    lifetime,
                    ownerGrant,
                    client,
                    activeSession,
                    verification,
                    authListener,
                    listener,
                    timeline,
                    sync,
                ),
                listOf(
                    RetryableShutdown.Step(RetryableShutdown.Boundary.LIFETIME_INVALIDATE) { lifetime.invalidate() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.OWNER_GRANT_INVALIDATE) { ownerGrant?.invalidate() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.QUEUES_DISABLE) { client?.enableAllSendQueues(false) },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.VERIFICATION_CLOSE) { verification?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.AUTH_LISTENER_CANCEL) { authListener?.cancel() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.AUTH_LISTENER_CLOSE) { authClose?.run() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.TIMELINE_LISTENER_CANCEL) { listener?.cancel() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.TIMELINE_LISTENER_CLOSE) { listenerClose?.run() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.TIMELINE_CLOSE) { timelineClose?.run() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.SYNC_STOP) { sync?.stop() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.SYNC_CLOSE) { syncClose?.run() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.CLIENT_CLOSE) { clientClose?.run() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.ITEMS_CLEAR) {
                        synchronized(items) {
                            items.clear()
                            reactionPending = JSONObject()
                            reactionStore = ""
                            reactionSeen = JSONObject()
                            reactionSeenStore = ""
                        }
                    },
                ),
            ).also {
                // Fields are cleared before any step runs, so sdk() rejects new work during
                // teardown.
                stopping = true
                pendingShutdown = it
                authFailed = true
                this.ownerGrant = null
                ownerTrusted = false
                this.client = null
                this.activeSession = null
                this.verification = null
                this.authListener = null
                this.listener = null
                this.timeline = null
                this.sync = null
                this.authClose = null
                this.listenerClose = null
                this.timelineClose = null
                this.syncClose = null
                this.clientClose = null
                activeRoom = ""
            }
        }
        shutdown.resume()
        // On an incomplete shutdown this throws and leaves stopping and pendingShutdown set, so
        // the next call retries the remaining steps.
        check(shutdown.complete) { "Native shutdown завершён не полностью" }
        pendingShutdown = null
        stopping = false
    }

    /**
     * Deletes only top-level entries of both cache directories and ignores each result, so
     * non-empty subdirectories remain.
     */
    private fun cleanDownloads() {
        File(context().cacheDir, "a6-downloads").listFiles()?.forEach { it.delete() }
        File(context().cacheDir, "Audio").listFiles()?.forEach { it.delete() }
    }

    /**
     * Missing directories are a no-op. Otherwise it throws if the recursive delete failed or
     * anything is left behind.
     */
    internal fun cleanDirectory(dir: File) {
        if (!dir.exists()) return
        val deleted = dir.deleteRecursively()
        check(deleted && !dir.exists()) { "Не удалось удалить локальные файлы ${dir.name}" }
    }

}
