/*
 * Starts first-time history-key creation from a grant map under the module mutex. The grant must
 * match the active session's device, be active and not yet expired. Secret storage and a server
 * backup must not already exist. A receipt holding the claim id is written and the client is
 * started. On restart the identity is reset before FirstRecovery.complete runs and the owner is
 * marked trusted.
 */
package expo.modules.a6matrix

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.use

internal class GrantSessionRestore(
  private val module: A6MatrixModule,
  private val grant: Map<String, String>
) {
  suspend fun restore() {
    module.mutex.withLock {
      val session = requireNotNull(module.activeSession).toMap()
      val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      formatter.timeZone = TimeZone.getTimeZone("UTC")
      formatter.isLenient = false
      // A missing expiresAt fails requireNotNull, and strict parsing throws on a malformed
      // timestamp; a null result becomes 0, which fails the expiry check.
      val expiresAt = formatter.parse(requireNotNull(grant["expiresAt"]))?.time ?: 0L
      require(grant["deviceId"] == session["deviceId"] && grant["state"] == "active" && expiresAt > System.currentTimeMillis()) { "Разрешение на создание ключей недействительно" }
      val claimId = requireNotNull(grant["claimId"])
      val continueGrant = grant["restart"] == "true"
      if (continueGrant) {
        FirstRecovery.requireFreshOrRestart(module.context(), module.receiptName(), claimId)
      } else {
        FirstRecovery.requireFresh(module.context(), module.receiptName())
      }
      val client = module.sdk()
      check(client.accountData("m.secret_storage.default_key") == null && !module.sdk().encryption().backupExistsOnServer()) { "Ключ истории уже существует. Используйте восстановление." }
      val receiptName = module.receiptName()
      StoreKey.writeSecret(module.context(), receiptName, JSONObject().put("claimId", claimId).also { if (continueGrant) it.put("restart", true) }.toString())
      module.startClient(session, true)
      if (continueGrant) {
        module.sdk().encryption().waitForE2eeInitializationTasks()
        // A non-null handle from resetIdentity is closed by use, and the restart is aborted with
        // an error.
        module.sdk().encryption().resetIdentity()?.let { it.use {
          throw IllegalStateException("Сервер не подтвердил создание ключей заново")
        } }
      }
      FirstRecovery.complete(module.context(), receiptName, claimId, module.sdk(), session)
      module.ownerTrusted = true
    }
  }
}
