package expo.modules.a6matrix

import android.content.Context
import java.io.File
import java.security.SecureRandom

/**
 * Named secrets in the app's private preferences, written synchronously with commit().
 */
internal object StoreKey {
  private const val PREFS = "a6.secrets"

  private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

  fun readSecret(context: Context, name: String): String? = prefs(context).getString(name, null)

  fun writeSecret(context: Context, name: String, value: String) {
    check(prefs(context).edit().putString(name, value).commit()) { "Не удалось сохранить данные" }
  }

  fun deleteSecret(context: Context, name: String) {
    check(prefs(context).edit().remove(name).commit()) { "Не удалось удалить данные" }
  }

  /**
   * The passphrase of the store in [storeDir], kept under [storeId]; 32 random bytes as hex,
   * created the first time.
   */
  @Synchronized
  fun load(context: Context, storeId: String, storeDir: File): String {
    readSecret(context, name(storeId))?.let { return it }
    val key = ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
    writeSecret(context, name(storeId), key)
    return key
  }

  fun deleteStoreKey(context: Context, storeId: String) = deleteSecret(context, name(storeId))

  private fun name(storeId: String) = "store-key-$storeId"
}
