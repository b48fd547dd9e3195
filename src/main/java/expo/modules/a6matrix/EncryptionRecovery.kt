/*
 * Restores encryption from the trimmed key, then runs the verification calls, enables every send
 * queue and retries decryption on the timeline if one exists, all under the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun recoverEncryption(
    module: A6MatrixModule,
    key: String
) {
    module.mutex.withLock {
        module.sdk().encryption()
            .recover(key.trim())
        module.attachVerification()
        module.verified()
        module.sdk()
            .enableAllSendQueues(true)
        module.timeline?.retryDecryption(
            emptyList()
        )
    }
}
