package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

suspend fun A6MatrixModule.verificationStatus(): String = mutex.withLock {
    when { receipt() != null -> "PENDING_BOOTSTRAP"; canSend() -> "VERIFIED"; else -> "UNVERIFIED" }
}
