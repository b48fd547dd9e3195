/*
 * Accepts the verification request with the given id, holding the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.acceptVerification(id: String) {
    mutex.withLock {
        sdk()
        requireNotNull(verification).accept(id)
    }
}
