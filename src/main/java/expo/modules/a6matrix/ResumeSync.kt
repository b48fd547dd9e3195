/*
 * Under the module mutex, sets every send queue to match canSend, then starts sync if present.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.resumeSync() {
    mutex.withLock {
        sdk().enableAllSendQueues(canSend())
        sync?.start()
    }
}
