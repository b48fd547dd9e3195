/*
 * While holding the module mutex, stops the client only if creatingClient is still the module's
 * current client, so a newer client is left running.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Client

private suspend fun stopIfStillActive(module: A6MatrixModule, creatingClient: Client): Unit = module.mutex.withLock {
    if (module.client === creatingClient) {
      module.stopClient()
    }
  }
