/*
 * Checks that the signed-in user's cross-signing identity is published on the server and matches
 * what the SDK holds. verify posts a key query for the user's own id and requires the master,
 * self-signing and user-signing entries to each hold one ed25519 key with the matching usage. It
 * then requires the SDK identity to be verified and to carry the same master key. Any failure
 * throws IllegalStateException; success returns nothing.
 */
package expo.modules.a6matrix

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.UserIdentity

// Identity check for the signed-in user.
//
// The public master and signing keys are read from the server's key query
// endpoint. The SDK's own `userIdentity` must be verified and carry the same
// master key that the server returns, otherwise the check fails.

internal object IdentityCheck {
    /**
     * session must contain homeserverUrl and accessToken, or requireNotNull throws before any
     * request; expectedMaster, when given, pins the master key the server must report.
     */
    suspend fun verify(client: Client, session: Map<String, String>, expectedMaster: String? = null, configureRequest: ((HttpURLConnection) -> Unit)? = null) {
        val userId = client.userId()
        val url = URL("${requireNotNull(session["homeserverUrl"])}/_matrix/client/v3/keys/query")
        val connection = url.openConnection() as HttpURLConnection
        val root = try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer ${requireNotNull(session["accessToken"])}")
            // The hook runs after the default headers and before the body is written, so it can
            // still add or override request properties.
            configureRequest?.invoke(connection)
            connection.doOutput = true
            // An empty device list asks for all of the user's devices, giving
            // {"device_keys":{"<userId>":[]}}.
            val body = JSONObject().put("device_keys", JSONObject().put(userId, JSONArray())).toString()
            connection.outputStream.use { it.write(body.toByteArray()) }
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException("Сервер не подтвердил ключи устройства")
            }
            JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
        } finally {
            // Runs on success and on failure, so the connection is released even when the status
            // check throws.
            connection.disconnect()
        }

        val failed = IllegalStateException("Первое создание identity не завершено")

        var master: String? = null
        for ((field, usage) in listOf(
            "master_keys" to "master",
            "self_signing_keys" to "self_signing",
            "user_signing_keys" to "user_signing",
        )) {
            val key = root.optJSONObject(field)?.optJSONObject(userId) ?: throw failed
            val keys = key.optJSONObject("keys") ?: throw failed
            // singleOrNull gives null for zero or several entries, so exactly one key id must be
            // present.
            val id = keys.keys().asSequence().singleOrNull()
            val usages = key.optJSONArray("usage")
            if (key.optString("user_id") != userId ||
                usages == null ||
                usages.length() != 1 ||
                usages.optString(0) != usage ||
                id == null ||
                !id.startsWith("ed25519:")
            ) {
                throw failed
            }
            val keyValue = keys.optString(id)
            if (keyValue.isEmpty()) throw failed
            if (usage == "master") master = keys.getString(id)
        }

        var identity: UserIdentity? = null
        try {
            identity = client.encryption().userIdentity(userId, true)
            if (expectedMaster != null && master != expectedMaster ||
                identity == null ||
                !identity.isVerified() ||
                identity.masterKey() != master
            ) {
                throw IllegalStateException("Ключ identity не подтверждён SDK или изменился")
            }
        } finally {
            // The identity handle is closed even when the check above throws.
            identity?.close()
        }
    }
}
