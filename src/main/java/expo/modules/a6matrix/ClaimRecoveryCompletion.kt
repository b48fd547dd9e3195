/*
 * Finishes a recovery claim under the module mutex, once the saved receipt belongs to this claim,
 * holds a recovery key, and the device is verified.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.VerificationState

internal class ClaimRecoveryCompletion(
  private val module: A6MatrixModule,
  private val claimId: String
) {
  suspend fun complete() {
    module.mutex.withLock {
      val receipt = requireNotNull(module.receipt())
      require(receipt.getString("claimId") == claimId && receipt.optString("recoveryKey").isNotEmpty()) { "Ключ истории ещё не сохранён" }
      check(module.sdk().encryption().verificationState() == VerificationState.VERIFIED) { "Устройство не подтверждено" }
      module.ownerTrusted = true
      // The receipt is deleted only after both checks pass, so a failed check leaves it in place.
      StoreKey.deleteSecret(module.context(), module.receiptName())
      module.sdk().enableAllSendQueues(true)
      if (module.verification == null) {
        module.attachVerification()
      }
    }
  }
}
