// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): the client and its session.
package org.matrix.rustcomponents.sdk

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import standin.homeserver.Device
import standin.homeserver.Homeserver
import standin.homeserver.MatrixError
import standin.homeserver.createRoom
import standin.homeserver.ignore
import standin.homeserver.bootstrapIdentity
import uniffi.matrix_sdk_common.BackgroundTaskFailureReason

class ClientException(message: String) : Exception(message)

data class Session(
  val accessToken: String,
  val refreshToken: String?,
  val userId: String,
  val deviceId: String,
  val homeserverUrl: String,
  val oidcData: String?,
  val slidingSyncVersion: SlidingSyncVersion,
)

interface ClientDelegate {
  fun didReceiveAuthError(isSoftLogout: Boolean)

  fun onBackgroundTaskErrorReport(taskName: String, error: BackgroundTaskFailureReason)
}

class UserProfile(val userId: String, val displayName: String?)

/** A running subscription; cancel() ends it. */
class TaskHandle internal constructor(private val onCancel: () -> Unit) {
  private val cancelled = AtomicBoolean()

  @Volatile var uniffiIsDestroyed = false
    private set

  fun cancel() {
    if (cancelled.compareAndSet(false, true)) onCancel()
  }

  fun close() {
    uniffiIsDestroyed = true
  }
}

/** Runs [block] on the receiver, then releases the receiver's native side. */
inline fun <T, R> T.use(block: (T) -> R): R {
  try {
    return block(this)
  } finally {
    // Only a Room or an IdentityResetHandle is destroyed afterwards, and any other receiver is
    // left as it was. The generated bindings' use destroys every Disposable it is called on.
    when (val self = this) {
      is Room -> self.destroy()
      is IdentityResetHandle -> self.destroy()
    }
  }
}

class Client internal constructor(
  private val homeserverUrl: String,
  private val store: ClientStore?,
  private val autoEnableCrossSigning: Boolean,
  private val timeoutMs: Int,
) {
  @Volatile var uniffiIsDestroyed = false
    private set

  @Volatile internal var session: Session? = null
    private set

  @Volatile private var delegate: ClientDelegate? = null
  private val authErrorReported = AtomicBoolean()
  private val encryption = Encryption(this)
  private val verification by lazy { SessionVerificationController(this) }

  @Volatile internal var sendQueuesEnabled = true
    private set

  /** Work the sync loop runs on every pass (typing, timelines, verification). */
  internal val syncListeners = CopyOnWriteArrayList<() -> Unit>()

  internal fun checkAlive() {
    if (uniffiIsDestroyed) throw IllegalStateException("Client has already been destroyed")
  }

  private fun requireSession(): Session = session ?: throw ClientException("the client has no session")

  /** Runs a request on the homeserver as this session's device. */
  internal fun <T> server(block: (Device) -> T): T {
    checkAlive()
    val token = requireSession().accessToken
    try {
      return Homeserver.read { block(Homeserver.authenticate(token)) }
    } catch (e: MatrixError) {
      if (e.errcode == "M_UNKNOWN_TOKEN") reportAuthError()
      throw ClientException(e.message ?: e.errcode)
    }
  }

  /** Reads this device's own state (what the local store knows), without a request. */
  internal fun <T> local(block: (Device) -> T): T {
    checkAlive()
    val session = requireSession()
    return Homeserver.read {
      val device = Homeserver.accounts[session.userId]?.devices?.get(session.deviceId)
        ?: throw ClientException("the store holds no device ${session.deviceId}")
      block(device)
    }
  }

  internal fun reportAuthError() {
    if (uniffiIsDestroyed || !authErrorReported.compareAndSet(false, true)) return
    val target = delegate ?: return
    thread(isDaemon = true, name = "standin-client-auth") { target.didReceiveAuthError(false) }
  }

  /** One sync pass: false once the session's token is no longer valid. */
  internal fun syncOnce(): Boolean {
    if (uniffiIsDestroyed) return false
    val token = session?.accessToken ?: return true
    val valid = Homeserver.read { runCatching { Homeserver.authenticate(token) }.isSuccess }
    if (!valid) {
      reportAuthError()
      return false
    }
    syncListeners.forEach { it() }
    return true
  }

  fun userId(): String = requireSession().userId

  fun deviceId(): String = requireSession().deviceId

  fun encryption(): Encryption {
    checkAlive()
    return encryption
  }

  fun restoreSession(session: Session) {
    checkAlive()
    if (session.homeserverUrl.trimEnd('/') != homeserverUrl.trimEnd('/')) throw ClientException("the session belongs to another homeserver")
    val device = try {
      Homeserver.read { Homeserver.authenticate(session.accessToken) }
    } catch (e: MatrixError) {
      throw ClientException(e.message ?: e.errcode)
    }
    if (device.userId != session.userId || device.deviceId != session.deviceId) {
      throw ClientException("M_UNKNOWN_TOKEN: the token belongs to another session")
    }
    store?.bind(session.userId, session.deviceId)
    this.session = session
    if (autoEnableCrossSigning) server { Homeserver.bootstrapIdentity(it) }
  }

  fun setDelegate(delegate: ClientDelegate?): TaskHandle? {
    checkAlive()
    this.delegate = delegate
    return TaskHandle { if (this.delegate === delegate) this.delegate = null }
  }

  fun syncService(): SyncServiceBuilder {
    checkAlive()
    return SyncServiceBuilder(this)
  }

  fun enableAllSendQueues(enable: Boolean) {
    checkAlive()
    sendQueuesEnabled = enable
  }

  fun getRoom(roomId: String): Room? =
    server { d -> Homeserver.rooms[roomId]?.takeIf { it.members[d.userId] != null } }?.let { Room(this, roomId) }

  fun rooms(): List<Room> =
    server { d -> Homeserver.rooms.values.filter { it.members[d.userId] != null }.map { it.roomId } }.map { Room(this, it) }

  fun createRoom(request: CreateRoomParameters): String =
    server { d -> Homeserver.createRoom(d.userId, request.name, request.isEncrypted, request.isDirect, request.invite.orEmpty()) }

  fun accountData(eventType: String): String? = server { d -> Homeserver.account(d.userId).accountData[eventType] }

  fun ignoredUsers(): List<String> = server { d -> Homeserver.account(d.userId).ignoredUsers.toList() }

  fun ignoreUser(userId: String) = server { d -> Homeserver.ignore(d.userId, userId, true) }

  fun unignoreUser(userId: String) = server { d -> Homeserver.ignore(d.userId, userId, false) }

  fun getProfile(userId: String): UserProfile = server { UserProfile(userId, Homeserver.account(userId).displayName) }

  /** A plain HTTPS GET of [url]; the body of a 2xx answer. */
  fun getUrl(url: String): ByteArray {
    checkAlive()
    val connection = try {
      URL(url).openConnection() as HttpURLConnection
    } catch (e: IOException) {
      throw ClientException(e.toString())
    }
    try {
      connection.connectTimeout = timeoutMs
      connection.readTimeout = timeoutMs
      val status = connection.responseCode
      if (status !in 200..299) throw ClientException("HTTP $status from $url")
      return connection.inputStream.use { it.readBytes() }
    } catch (e: IOException) {
      throw ClientException(e.toString())
    } finally {
      connection.disconnect()
    }
  }

  /**
   * filename, mimeType, useCache and tempDir are ignored, and the handle holds the homeserver's
   * bytes in memory. The SDK writes the download to a temporary file.
   */
  fun getMediaFile(mediaSource: MediaSource, filename: String, mimeType: String, useCache: Boolean, tempDir: String?): MediaFileHandle {
    val uri = mediaSource.uri() ?: throw ClientException("the media source has no uri")
    val bytes = server { Homeserver.media[uri] } ?: throw ClientException("M_NOT_FOUND: no media at $uri")
    return MediaFileHandle(bytes)
  }

  fun notificationClient(processSetup: NotificationProcessSetup): NotificationClient {
    checkAlive()
    return NotificationClient(this)
  }

  fun getSessionVerificationController(): SessionVerificationController {
    checkAlive()
    return verification
  }

  fun close() {
    if (uniffiIsDestroyed) return
    uniffiIsDestroyed = true
    delegate = null
    syncListeners.clear()
  }
}
