// Stand-in Matrix homeserver (in-memory): one state for every stand-in client and the HTTPS endpoints.
package standin.homeserver

import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

object Homeserver {
  const val URL = "https://matrix.example"
  const val DOMAIN = "matrix.example"

  /** When false, `/_matrix/client/versions` answers an empty versions array. */
  @Volatile var servesVersions = true

  /** When true, every room event send (messages, reactions, edits, redactions) is refused. */
  @Volatile var refuseSends = false

  internal val lock = ReentrantLock()
  private val changed = lock.newCondition()
  @Volatile internal var version = 0L
    private set
  internal val accounts = LinkedHashMap<String, Account>()
  internal val rooms = LinkedHashMap<String, RoomState>()
  internal val media = HashMap<String, ByteArray>()
  internal val flows = LinkedHashMap<String, VerificationFlow>()
  private val random = SecureRandom()
  private var lastTs = 0L

  init {
    HttpsEndpoint.start()
  }

  /**
   * Registers `@localpart:matrix.example` with one new device and answers the session map the
   * module's startClient takes: accessToken, userId, deviceId, homeserverUrl.
   */
  fun register(localpart: String, displayName: String? = null): Map<String, String> = write {
    val userId = "@$localpart:$DOMAIN"
    if (userId in accounts) throw MatrixError("M_USER_IN_USE", "$userId is taken")
    accounts[userId] = Account(userId, displayName ?: localpart)
    newDevice(userId, "Android")
  }

  /** Logs an existing account in on a new device and answers that device's session map. */
  fun login(userId: String, deviceName: String = "Android"): Map<String, String> = write {
    if (userId !in accounts) throw MatrixError("M_FORBIDDEN", "unknown user $userId", 403)
    newDevice(userId, deviceName)
  }

  /** Revokes an access token; running clients of that session then get their auth error. */
  fun revoke(accessToken: String) = write {
    accounts.values.flatMap { it.devices.values }.filter { it.accessToken == accessToken }
      .forEach { it.accessToken = null }
  }

  /** Forgets every account, room, upload and verification, and sets the switches back. */
  fun reset() = write {
    accounts.clear()
    rooms.clear()
    media.clear()
    flows.clear()
    servesVersions = true
    refuseSends = false
  }

  private fun newDevice(userId: String, name: String): Map<String, String> {
    val deviceId = (1..10).map { 'A' + random.nextInt(26) }.joinToString("")
    val token = "syt_" + token(24)
    accounts.getValue(userId).devices[deviceId] = Device(userId, deviceId, name, token)
    return mapOf("accessToken" to token, "userId" to userId, "deviceId" to deviceId, "homeserverUrl" to URL)
  }

  internal fun <T> read(block: () -> T): T = lock.withLock(block)

  /** Runs a change under the lock and wakes every sync loop waiting for one. */
  internal fun <T> write(block: () -> T): T = lock.withLock {
    try {
      block()
    } finally {
      version++
      changed.signalAll()
    }
  }

  /** Waits until the state changes after [seen], at most [timeoutMs]. */
  internal fun awaitChange(seen: Long, timeoutMs: Long) = lock.withLock {
    if (version == seen) changed.await(timeoutMs, TimeUnit.MILLISECONDS)
  }

  /** The device an access token belongs to, or M_UNKNOWN_TOKEN. Call under the lock. */
  internal fun authenticate(token: String?): Device =
    accounts.values.firstNotNullOfOrNull { a -> a.devices.values.firstOrNull { token != null && it.accessToken == token } }
      ?: throw MatrixError("M_UNKNOWN_TOKEN", "Invalid access token passed.", 401)

  internal fun account(userId: String): Account =
    accounts[userId] ?: throw MatrixError("M_NOT_FOUND", "unknown user $userId", 404)

  internal fun token(bytes: Int): String {
    val b = ByteArray(bytes).also(random::nextBytes)
    return Base64.getUrlEncoder().withoutPadding().encodeToString(b)
  }

  /** An unpadded base64 public key, as keys are written on the wire. */
  internal fun key(): String = Base64.getEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

  /** A strictly increasing server timestamp in milliseconds. */
  internal fun now(): Long {
    lastTs = maxOf(System.currentTimeMillis(), lastTs + 1)
    return lastTs
  }
}
