/*
 * Cancels verification id under the module mutex; throws when verification is null.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.cancelVerification(id: String, mismatch: Boolean) {
  mutex.withLock {
    sdk()
    requireNotNull(verification).cancel(id, mismatch)
  }
}
