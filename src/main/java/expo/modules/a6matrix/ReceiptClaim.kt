/*
 * Converts the receipt to a string map under the mutex; null if none.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.receiptClaim(): Map<String, String>? = mutex.withLock {
  receipt()?.let {
    // restart becomes "true" when set, otherwise an empty string.
    mapOf(
      "claimId" to it.getString("claimId"),
      "recoveryKey" to it.optString("recoveryKey"),
      "restart" to if (it.optBoolean("restart")) "true" else "",
    )
  }
}
