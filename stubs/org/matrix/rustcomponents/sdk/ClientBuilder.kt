// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): building a client and its store.
package org.matrix.rustcomponents.sdk

import java.io.File
import java.security.MessageDigest
import org.json.JSONObject
import standin.homeserver.HttpsEndpoint
import uniffi.matrix_sdk.BackupDownloadStrategy
import uniffi.matrix_sdk_crypto.CollectStrategy

data class RequestConfig(
  val retryLimit: ULong?,
  val timeoutMs: ULong?,
  val maxConcurrentRequests: ULong?,
  val maxRetryTimeMs: ULong?,
  val extra: String?,
)

class SqliteStoreBuilder(internal val dataPath: String, cachePath: String) {
  internal var passphrase: String? = null
    private set

  fun passphrase(passphrase: String?): SqliteStoreBuilder = apply { this.passphrase = passphrase }
}

/** The client's on-disk store: one file that records the passphrase digest and the session it holds. */
internal class ClientStore(dir: File, passphrase: String?) {
  private val file = File(dir, "matrix-sdk-state.json")

  init {
    synchronized(ClientStore::class.java) {
      dir.mkdirs()
      val digest = MessageDigest.getInstance("SHA-256").digest((passphrase ?: "").toByteArray())
        .joinToString("") { "%02x".format(it) }
      if (file.isFile) {
        if (JSONObject(file.readText()).optString("passphrase") != digest) {
          throw ClientException("the store in $dir is encrypted with another passphrase")
        }
      } else {
        file.writeText(JSONObject().put("passphrase", digest).toString())
      }
    }
  }

  fun bind(userId: String, deviceId: String) = synchronized(ClientStore::class.java) {
    val saved = JSONObject(file.readText())
    val user = saved.optString("userId")
    if (user.isNotEmpty() && (user != userId || saved.optString("deviceId") != deviceId)) {
      throw ClientException("the store holds the session of $user, not $userId")
    }
    file.writeText(saved.put("userId", userId).put("deviceId", deviceId).toString())
  }
}

class ClientBuilder {
  private var homeserverUrl: String? = null
  private var autoEnableCrossSigning = false
  private var sqlite: SqliteStoreBuilder? = null
  private var timeoutMs = 30_000

  fun homeserverUrl(url: String): ClientBuilder = apply { homeserverUrl = url }

  /**
   * Ignores its flag and returns the builder, as autoEnableBackups and both strategy setters below
   * also do. In the SDK these options take effect.
   */
  fun disableWellKnownLookup(disable: Boolean): ClientBuilder = this

  fun autoEnableCrossSigning(autoEnableCrossSigning: Boolean): ClientBuilder = apply { this.autoEnableCrossSigning = autoEnableCrossSigning }

  fun autoEnableBackups(autoEnableBackups: Boolean): ClientBuilder = this

  fun roomKeyRecipientStrategy(strategy: CollectStrategy): ClientBuilder = this

  fun backupDownloadStrategy(strategy: BackupDownloadStrategy): ClientBuilder = this

  fun sqliteStore(config: SqliteStoreBuilder): ClientBuilder = apply { sqlite = config }

  fun inMemoryStore(): ClientBuilder = apply { sqlite = null }

  /**
   * Only timeoutMs is kept. The SDK also applies the retry limit, concurrency cap and retry time.
   */
  fun requestConfig(config: RequestConfig): ClientBuilder = apply {
    config.timeoutMs?.let { timeoutMs = it.coerceAtMost(Int.MAX_VALUE.toULong()).toInt() }
  }

  fun build(): Client {
    val url = homeserverUrl ?: throw ClientException("no homeserver url was given")
    HttpsEndpoint.start()
    val store = sqlite?.let { ClientStore(File(it.dataPath), it.passphrase) }
    return Client(url, store, autoEnableCrossSigning, timeoutMs)
  }
}
