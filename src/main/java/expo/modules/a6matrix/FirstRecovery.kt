/*
 * Refuses to replace an unfinished recovery setup, and once this device is verified it enables
 * recovery and stores the recovery key with its claim ID as a JSON secret. The two require checks
 * throw when a stored record would be lost, while complete writes the record regardless.
 */
package expo.modules.a6matrix

import android.content.Context
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.EnableRecoveryProgress
import org.matrix.rustcomponents.sdk.EnableRecoveryProgressListener
import org.matrix.rustcomponents.sdk.VerificationState

object FirstRecovery {
  fun requireFresh(context: Context, name: String) {
    if (StoreKey.readSecret(context, name) != null)
      throw IllegalStateException(
        "Предыдущая настройка не завершена. Сохранённое состояние нельзя заменить новыми ключами.",
      )
  }

  /**
   * Passes when nothing is stored, or when the record has the same claimId, restart set to true
   * and no recoveryKey yet; save never writes a restart field, so a record written by save always
   * fails this check.
   */
  fun requireFreshOrRestart(context: Context, name: String, claimId: String) {
    val saved = StoreKey.readSecret(context, name)
    if (saved != null) {
      val record = JSONObject(saved)
      if (record.optString("claimId") != claimId ||
        !record.optBoolean("restart") ||
        record.optString("recoveryKey").isNotEmpty())
        throw IllegalStateException(
          "Предыдущая настройка не завершена. Сохранённое состояние нельзя заменить новыми ключами.",
        )
    }
  }

  suspend fun complete(
    context: Context,
    name: String,
    claimId: String,
    client: Client,
    session: Map<String, String>,
  ) {
    client.encryption().waitForE2eeInitializationTasks()
    // Polls every 200 ms; after 40 s withTimeout throws, and no key is saved.
    withTimeout(40_000) {
      while (client.encryption().verificationState() != VerificationState.VERIFIED) delay(200)
    }
    IdentityCheck.verify(client, session)
    val encryption = client.encryption()
    // On Done the key is saved, and any write error is swallowed.
    val listener = object : EnableRecoveryProgressListener {
      override fun onUpdate(status: EnableRecoveryProgress) {
        if (status is EnableRecoveryProgress.Done) runCatching { save(context, name, claimId, status.recoveryKey) }
      }
    }
    // The key returned by enableRecovery is saved again, overwriting the record for the same
    // claim.
    save(context, name, claimId, encryption.enableRecovery(false, null, listener))
  }

  private fun save(context: Context, name: String, id: String, recoveryKey: String) {
    StoreKey.writeSecret(
      context,
      name,
      JSONObject().put("claimId", id).put("recoveryKey", recoveryKey).toString(),
    )
  }
}
