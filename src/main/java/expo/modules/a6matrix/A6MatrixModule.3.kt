package expo.modules.a6matrix

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.ClientDelegate
import org.matrix.rustcomponents.sdk.EventOrTransactionId
import org.matrix.rustcomponents.sdk.EventTimelineItem
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion
import org.matrix.rustcomponents.sdk.SqliteStoreBuilder
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.TimelineItem
import org.matrix.rustsdk.Android
import expo.modules.kotlin.modules.Module
import uniffi.matrix_sdk.BackupDownloadStrategy
import uniffi.matrix_sdk_common.BackgroundTaskFailureReason
import uniffi.matrix_sdk_crypto.CollectStrategy

class A6MatrixModule : Module() {
  @Volatile internal var client: Client? = null
  internal var sync: SyncService? = null
  private var clientClose: ConfirmableClose? = null
  private var syncClose: ConfirmableClose? = null
  private var authClose: ConfirmableClose? = null
  internal val mutex = Mutex()
  internal val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)
  internal var activeSession: Map<String, String>? = null
  @Volatile internal var activeRoom = ""
  @Volatile internal var lifetime = VerificationLifetime()
  @Volatile internal var stopping = false
  private var authListener: TaskHandle? = null
  @Volatile internal var authFailed = false
  internal val items = mutableListOf<TimelineItem>()
  internal var reactionPending = JSONObject()
  private var reactionSeen = JSONObject()
  private var reactionStore = ""
  private var reactionSeenStore = ""

  internal suspend fun startClient(session: Map<String, String>, first: Boolean = false) {
    // Holding PushStore.lock means push handling never sees a half-started client;
    // PushStore.client and sync are only swapped while the lock is held.
    PushStore.lock.withLock { startClientLocked(session, first) }
  }

  private suspend fun startClientLocked(session: Map<String, String>, first: Boolean) {
    stopClient()
    cleanDownloads()
    // A fresh lifetime per start lets the delegate below ignore callbacks meant for an earlier
    // client.
    lifetime = VerificationLifetime()
    Android.initialize(context())
    val homeserver = requireNotNull(session["homeserverUrl"])
    // Only the pinned homeserver is accepted.
    require(homeserver == "https://matrix.example") { "Недопустимый сервер" }
    val userId = requireNotNull(session["userId"])
    val deviceId = requireNotNull(session["deviceId"])
    val packageName = storeId(userId, deviceId)
    val storeDir = File(context().noBackupFilesDir, "matrix/$packageName")
    val key = StoreKey.load(context(), packageName, storeDir)
    storeDir.mkdirs()
    val builder = ClientBuilder().homeserverUrl(homeserver).disableWellKnownLookup(true)
      .autoEnableCrossSigning(first)
      .autoEnableBackups(false)
      .roomKeyRecipientStrategy(CollectStrategy.IDENTITY_BASED_STRATEGY)
      .backupDownloadStrategy(BackupDownloadStrategy.AFTER_DECRYPTION_FAILURE)
      .sqliteStore(SqliteStoreBuilder(storeDir.path, storeDir.path).passphrase(key))
    val localClient = builder.build()
    client = localClient
    clientClose = ConfirmableClose({ localClient.uniffiIsDestroyed }, localClient::close)
    authFailed = false
    val sourceClient = sdk()
    val verificationLifetime = lifetime
    val delegate = sourceClient.setDelegate(object : ClientDelegate {
      override fun didReceiveAuthError(isSoftLogout: Boolean) {
        // Auth errors from a replaced client, during shutdown, or after the first error are
        // dropped, so the session is expired only once.
        if (client !== sourceClient || stopping || !verificationLifetime.isCurrent()) return
        authFailed = true
        verificationLifetime.invalidate()
        PushStore.forget(context())
        sendEvent("onStatus", mapOf("status" to "SESSION_EXPIRED"))
        // Checked again inside the coroutine because a newer client may have been started before
        // it runs.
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
    activeSession = session.toMap()
    // Both reaction stores are swapped under the items lock so readers never mix one account's
    // pending set with another's seen set.
    synchronized(items) {
      reactionStore = "reaction-pending-${storeId(userId, deviceId)}"
      reactionSeenStore = "reaction-seen-${storeId(userId, deviceId)}"
      reactionSeen = StoreKey.readSecret(context(), reactionSeenStore)?.let(::JSONObject) ?: JSONObject()
      reactionPending = StoreKey.readSecret(context(), reactionStore)?.let(::JSONObject) ?: JSONObject()
    }
    // On first login the E2EE wait, verification and send queues are skipped; sending is enabled
    // only on a later start and only if canSend() allows it.
    if (!first) sdk().encryption().waitForE2eeInitializationTasks()
    if (!first) attachVerification()
    sdk().enableAllSendQueues(!first && canSend())
    sync = sdk().syncService().withOfflineMode().finish()
    syncClose = sync?.let { s -> ConfirmableClose({ s.uniffiIsDestroyed }, s::close) }
    sync!!.start()
    // Reached only after sync has started; any earlier failure leaves PushStore without this
    // session.
    PushStore.save(context(), session)
    PushStore.client = client
    PushStore.sync = sync
  }

  internal fun actionEvent(roomId: String, eventId: String, own: Boolean = false): EventTimelineItem {
    require(activeRoom == roomId) { "Чат закрыт" }
    // Only items with a real event id match; local echoes that still carry a transaction id are
    // never returned.
    val event = synchronized(items) { items.mapNotNull { it.asEvent() }
      .firstOrNull { (it.eventOrTransactionId as? EventOrTransactionId.EventId)?.eventId == eventId } }
    check(event != null && event.isRemote && IncomingPolicy.assess(true, event).allowed) { "Сообщение недоступно" }
    check(!own || event.isOwn) { "Можно менять только свои сообщения" }
    return event
  }
}
