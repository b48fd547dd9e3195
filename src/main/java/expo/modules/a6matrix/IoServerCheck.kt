/*
 * Runs the locked, time-limited server check on the IO dispatcher.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun A6MatrixModule.checkServerOnIo() {
  withContext(Dispatchers.IO) { checkServer() }
}
