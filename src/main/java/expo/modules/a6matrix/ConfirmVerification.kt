/*
 * Confirms verification id under the module mutex; null verification throws
 * IllegalArgumentException.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.confirmVerification(id: String) {
  mutex.withLock {
    sdk()
    requireNotNull(verification).confirm(id)
  }
}
