/*
 * Runs the homeserver check under the mutex, failing after 15 seconds.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout

internal suspend fun A6MatrixModule.checkServer() {
  mutex.withLock { withTimeout(15_000) { checkHomeserver() } }
}
