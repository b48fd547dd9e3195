/*
 * Starts the client while holding the module mutex, serializing startup.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.startClientLocked(session: Map<String, String>) {
  mutex.withLock { startClient(session) }
}
