/*
 * Starts a verification request while holding the module mutex. It refuses while receipt() is
 * non-null or a verification is still under way, and restarts the client after a finished
 * verification.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.checkAndRequestVerification() {
    mutex.withLock {
        check(receipt() == null) { "Завершите прерванное первое создание ключей" }
        val phase = verification?.status()?.get("phase")
        if (phase != null && phase != "IDLE") {
            val terminal = setOf(
                "DONE",
                "CANCELLED",
                "EXPIRED",
                "FAILED",
            )
            check(phase in terminal) { "Проверка уже идёт" }
            val session = requireNotNull(activeSession)
            // A terminal phase such as DONE restarts the client from the active session before the
            // next request.
            startClient(session.toMap())
        }
        if (verification == null) {
            attachVerification()
        }
        requireNotNull(verification) { "У аккаунта ещё нет identity" }.request()
    }
}
