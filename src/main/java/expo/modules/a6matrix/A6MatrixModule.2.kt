package expo.modules.a6matrix

import expo.modules.kotlin.modules.Module
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.RoomMessageEventContentWithoutRelation
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.TextMessageContent
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustcomponents.sdk.VerificationState
import org.matrix.rustcomponents.sdk.messageEventContentNew

class A6MatrixModule : Module() {
  @Volatile private var client: Client? = null
  @Volatile private var authFailed = false
  @Volatile private var activeRoom = ""
  @Volatile private var timeline: Timeline? = null
  @Volatile private var typingHandle: TaskHandle? = null
  @Volatile private var lifetime = VerificationLifetime()
  @Volatile private var ownerGrant: VerificationCommit? = null
  @Volatile private var ownerTrusted = false
  @Volatile private var activeMembers = 0
  private var activeSession: Map<String, String>? = null
  private var listener: TaskHandle? = null
  private var listenerClose: ConfirmableClose? = null
  private var timelineClose: ConfirmableClose? = null
  private var sync: SyncService? = null
  private var verification: DeviceVerification? = null
  private val items: MutableList<TimelineItem> = ArrayList()
  private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  private fun plainText(text: String): RoomMessageEventContentWithoutRelation {
    val body = text.trim()
    // Length is checked after trimming, so surrounding whitespace does not count toward the 10000
    // limit.
    require(body.isNotEmpty()) { "Введите сообщение." }
    require(body.length <= 10000) { "Сообщение должно быть не длиннее 10000 символов." }
    return messageEventContentNew(
      msgtype = MessageType.Text(content = TextMessageContent(body = body, formatted = null)),
    )
  }

  private suspend fun closeActiveRoom() {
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
    PushStore.setActiveRoom("")
    synchronized(items) { items.clear() }
    sync?.roomListService()?.setRoomSubscriptions(emptyList())
  }
  private fun storeId(userId: String, deviceId: String) = matrixStoreId(userId, deviceId)
  private fun receiptName(id: String) = "bootstrap-$id"
  private fun receiptName() = receiptName(storeId(sdk().userId(), sdk().deviceId()))

  private fun receipt(): JSONObject? = StoreKey.readSecret(context(), receiptName())?.let(::JSONObject)
  private fun scopedReceipt(id: String): JSONObject? = StoreKey.readSecret(context(), receiptName(id))?.let(::JSONObject)
  /**
   * Sending needs every gate at once: a current lifetime, a trusted owner, a grant that is absent
   * or still authorized, a VERIFIED device, and no pending bootstrap receipt.
   */
  private fun canSend() = lifetime.isCurrent && ownerTrusted && ownerGrant?.authorized() != false &&
    sdk().encryption().verificationState() == VerificationState.VERIFIED && receipt() == null
  private fun verified() = check(canSend()) { "Подтвердите устройство или завершите сохранение первого ключа" }

  private suspend fun attachVerification() {
    val session = sdk()
    // With no identity for the own user, trust and verification stay unset.
    val identity = session.encryption().userIdentity(session.userId(), true) ?: return
    try {
      ownerTrusted = identity.isVerified()
    } finally {
      identity.close()
    }

    verification = DeviceVerification.create(session, background, { masterKey, commit ->
      check(client === session && !authFailed && receipt() == null) { "Сессия завершена" }
      // The owner's identity must still be verified and carry the same master key.
      val current = requireNotNull(session.encryption().userIdentity(session.userId(), true))
      try {
        check(current.isVerified() && current.masterKey() == masterKey) { "Identity изменилась" }
      } finally {
        current.close()
      }
      // Copy the session map so a change made while IdentityCheck.verify suspends shows up as a
      // mismatch below.
      val snapshot = requireNotNull(activeSession).toMap()
      IdentityCheck.verify(session, snapshot, masterKey)
      currentCoroutineContext().ensureActive()
      check(
        client === session && !authFailed && activeSession == snapshot && receipt() == null &&
          session.encryption().verificationState() == VerificationState.VERIFIED,
      ) { "Сессия завершена" }
      // Trust is published only after the identity, session and receipt are re-checked following
      // the suspending verify.
      commit.commit { ownerGrant = commit; ownerTrusted = true }
      try {
        currentCoroutineContext().ensureActive()
        commit.requireAuthorized()
        check(client === session && !authFailed && canSend()) { "Сессия завершена" }
        session.enableAllSendQueues(true)
        // enableAllSendQueues can suspend, so authorization and canSend are checked again before
        // the timeline is touched.
        commit.requireAuthorized()
        check(client === session && !authFailed && canSend()) { "Сессия завершена" }
        timeline?.retryDecryption(emptyList())
      } catch (error: Exception) {
        commit.invalidate()
        // Clear trust only if this commit is still the grant for this client, so a newer grant is
        // not overwritten.
        if (client === session && ownerGrant === commit) ownerTrusted = false
        // Queues must be disabled even when failure comes from cancellation, otherwise sending
        // stays enabled.
        withContext(NonCancellable) {
          session.enableAllSendQueues(false)
        }
        throw error
      }
    }, { state ->
      if (client === session && !authFailed) sendEvent("onVerification", state)
    }, lifetime = lifetime)
  }

  private suspend fun verifiedRoom(roomId: String) {
    verified()
    // A room that is not found counts as unencrypted and is rejected.
    check(sdk().getRoom(roomId)?.isEncrypted() == true) { "Отправка доступна только в чаты со сквозным шифрованием" }
  }

}
