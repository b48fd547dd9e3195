package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Client

private suspend fun stopIfStillActive(thiz: A6MatrixModule, creatingClient: Client): Unit = thiz.mutex.withLock {
    // Identity check under the mutex leaves a newer client running.
    if (thiz.client === creatingClient) {
      thiz.stopClient()
    }
  }
