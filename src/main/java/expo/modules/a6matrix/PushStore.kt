/*
 * Holds push session state for the process. The saved session lives in secret storage through
 * StoreKey, the live Client and SyncService sit in volatile fields, and a link prefix sits in
 * private shared preferences. forget clears the stored session, client, sync and activeRoom, but
 * leaves lock, foreground and the link prefix.
 */
package expo.modules.a6matrix

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncService

// Push session state: the saved session, the live client and sync service.
internal object PushStore {
    @Volatile var client: Client? = null
    @Volatile var sync: SyncService? = null

    // Process-scoped, not reset by forget().
    val lock: Mutex = Mutex()

    // Room id currently open in the app; empty when none.
    @Volatile var activeRoom: String = ""

    @Volatile var foreground: Boolean = false

    fun save(context: Context, session: Map<String, String>) {
        val fields = setOf("homeserverUrl", "userId", "deviceId", "accessToken")
        // Only these four keys are persisted; any other session entries are dropped.
        val slice = session.filterKeys { it in fields }
        StoreKey.writeSecret(context, SESSION, JSONObject(slice).toString())
    }

    fun load(context: Context): Map<String, String>? {
        val raw = StoreKey.readSecret(context, SESSION) ?: return null
        val json = JSONObject(raw)
        // Each value is read back as a string, matching the string map that save wrote.
        return json.keys().asSequence().associateWith { json.getString(it) }
    }

    fun forget(context: Context) {
        StoreKey.deleteSecret(context, SESSION)
        client = null
        sync = null
        activeRoom = ""
    }

    fun setLinkPrefix(context: Context, prefix: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("link", prefix).apply()
    }
    fun linkPrefix(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("link", null)

    private const val PREFS = "a6.push"

    private const val SESSION = "push-session"
}
