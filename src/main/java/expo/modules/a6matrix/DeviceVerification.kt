/*
 * Runs one device verification (SAS) as a phase machine in which public calls and controller
 * delegate callbacks all take the same Mutex, so they never interleave. begin stamps each attempt
 * with a random id, a monotonic deadline and a VerificationCommit, and starts an expiry timer.
 * After that, current rejects any call that carries another id, comes in a phase it does not
 * accept, or arrives after the deadline. Every change goes out through publish as a snapshot map
 * and ends in terminal, which clears the SAS data. Instances are built through create, which
 * checks for an identity and attaches the delegate; close detaches the delegate and releases the
 * controller.
 */
package expo.modules.a6matrix

import android.os.SystemClock
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.SessionVerificationController
import org.matrix.rustcomponents.sdk.SessionVerificationControllerDelegate
import org.matrix.rustcomponents.sdk.SessionVerificationData
import org.matrix.rustcomponents.sdk.SessionVerificationRequestDetails

/**
 * Верификация устройства (SAS) через SessionVerificationController Rust-SDK;
 * каждое изменение состояния публикуется снимком через changed.
 */
class DeviceVerification private constructor(
    internal val client: Client,
    internal val controller: SessionVerificationController,
    private val scope: CoroutineScope,
    // вызывается после успешной верификации с закреплённым master-ключом
    internal val signedIdentity: suspend (String, VerificationCommit) -> Unit,
    private val changed: (Map<String, Any>) -> Unit,
    private val ttlMs: Long,
    private val lifetime: VerificationLifetime,
) {
    /**
     * Serialises request/accept/confirm/cancel, delegate callbacks and the expiry timer, so the
     * fields below are only changed while it is held.
     */
    private val lock = Mutex()
    internal var phase = "IDLE"
    /**
     * Callers must echo this id back; current throws on any mismatch, so actions aimed at an older
     * attempt fail.
     */
    internal var id = ""
    internal var flow = ""
    internal var peer = ""
    internal var peerName = ""
    internal var master = ""
    private var code = ""
    /**
     * Monotonic elapsedRealtime, unaffected by wall-clock changes: with ttlMs 120_000 and
     * elapsedRealtime 5_000, the deadline is 125_000. expiresAt holds the wall-clock equivalent,
     * used only for display.
     */
    internal var deadline = 0L
    private var expiresAt = 0L
    internal var emojis: List<Map<String, String>> = emptyList()
    internal var decimals: List<Int> = emptyList()
    internal var outgoing = false
    internal var sasStarted = false
    internal var confirmed = false
    private var timer: Job? = null
    /**
     * Volatile because close runs outside the Mutex; once it is false, callbacks skip their action
     * and publish sends nothing.
     */
    @Volatile internal var alive = true
    @Volatile internal var completion: VerificationCommit? = null

    /**
     * Each SDK callback only launches a coroutine, so the SDK's calling thread never waits for the
     * lock.
     */
    private val delegate = object : SessionVerificationControllerDelegate {
        override fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails) {
            callback { this@DeviceVerification.didReceiveVerificationRequest(details) }
        }
        override fun didAcceptVerificationRequest() {
            callback { onDidAcceptVerificationRequest() }
        }
        override fun didStartSasVerification() {
            callback { this@DeviceVerification.didStartSasVerification() }
        }
        override fun didReceiveVerificationData(data: SessionVerificationData) {
            callback { onDidReceiveVerificationData(data) }
        }
        override fun didCancel() {
            callback { onDidCancel() }
        }
        override fun didFail() { callback { onDidFail() } }
        override fun didFinish() {
            callback { onDidFinish() }
        }
    }

    private var delegateDetached = false
    // controller.close() выполняется не более одного раза
    private val controllerClose = ConfirmableClose({ controller.uniffiIsDestroyed }, { controller.close() })

    // колбэки контроллера выполняются по одному под общим lock
    private fun callback(action: suspend () -> Unit) {
        scope.launch {
            lock.withLock {
                if (alive) {
                    try {
                        // A failing handler moves the machine to FAILED only while a phase is
                        // active; otherwise the error is dropped.
                        action()
                    } catch (error: Exception) {
                        if (active()) terminal("FAILED", "VERIFICATION_FAILED")
                    }
                }
            }
        }
    }

    /**
     * CHECKING counts as active for the timer and for callback failures, but cancel does not
     * accept it.
     */
    internal fun active(): Boolean = phase in setOf("REQUESTED", "INCOMING", "READY", "SAS", "WAITING", "CHECKING")

    suspend fun status(): Map<String, Any> = lock.withLock { snapshot() }

    suspend fun request() = lock.withLock {
        if (!alive || phase != "IDLE") throw IllegalStateException("Для новой попытки обновите подключение")
        // Runs before begin, so a missing identity or key throws while the phase is still IDLE and
        // no timer exists.
        pinIdentity()
        outgoing = true
        begin("REQUESTED")
        try {
            // A failure or the 15-second timeout marks the attempt FAILED and rethrows to the
            // caller.
            withTimeout(15_000) { controller.requestDeviceVerification() }
        } catch (error: Exception) {
            terminal("FAILED", "REQUEST_FAILED")
            throw error
        }
    }

    suspend fun accept(requestId: String) = lock.withLock {
        current(requestId, setOf("INCOMING"))
        // Acknowledge and accept share one 15-second budget; if either throws, the phase stays
        // INCOMING and the error propagates.
        withTimeout(15_000) {
            controller.acknowledgeVerificationRequest(client.userId(), flow)
            controller.acceptVerificationRequest()
        }
        phase = "READY"
        publish()
    }

    suspend fun confirm(requestId: String) = lock.withLock {
        current(requestId, setOf("SAS"))
        if (emojis.size != 7 && decimals.size != 3) throw IllegalStateException("Check failed.")
        // WAITING is published before approval is sent; if the approval fails, the state becomes
        // FAILED.
        confirmed = true
        phase = "WAITING"
        publish()
        try {
            withTimeout(15_000) { controller.approveVerification() }
        } catch (error: Exception) {
            terminal("FAILED", "CONFIRM_FAILED")
            throw error
        }
    }

    suspend fun cancel(requestId: String, mismatch: Boolean) = lock.withLock {
        current(requestId, setOf("REQUESTED", "INCOMING", "READY", "SAS", "WAITING"))
        // Captured before terminal overwrites the phase.
        val incoming = phase == "INCOMING"
        val sas = phase == "SAS" || phase == "WAITING"
        // The state is CANCELLED before any SDK call, so the UI reflects it even if the calls
        // stall or throw; errors from the cancel or decline call still reach the caller.
        terminal("CANCELLED", if (mismatch) "m.mismatched_sas" else "m.user")
        withTimeoutOrNull(5_000) {
            // входящий запрос сначала подтверждается, затем отменяется; a failed acknowledge
            // does not skip the cancel
            if (incoming) runCatching { controller.acknowledgeVerificationRequest(client.userId(), flow) }
            // Example: a mismatch reported in READY still uses cancelVerification; only SAS or
            // WAITING uses declineVerification.
            if (mismatch && sas) controller.declineVerification() else controller.cancelVerification()
        }
    }

    /**
     * expiresAt is sent as a Double; code carries the terminal reason.
     */
    private fun snapshot(): Map<String, Any> = mapOf(
        "id" to id,
        "phase" to phase,
        "userId" to client.userId(),
        "deviceId" to peer,
        "deviceName" to peerName,
        "expiresAt" to expiresAt.toDouble(),
        "emojis" to emojis,
        "decimals" to decimals,
        "code" to code
    )

    internal fun publish() { if (alive) changed(snapshot()) }

    internal fun terminal(value: String, reason: String = "") {
        // Every outcome other than DONE invalidates the pending commit.
        if (value != "DONE") completion?.invalidate()
        phase = value
        this.code = reason
        emojis = emptyList()
        decimals = emptyList()
        // The expiry path clears timer first so this line does not cancel the running job.
        timer?.cancel()
        timer = null
        publish()
    }

    // запрос должен быть текущим, в ожидаемой фазе и не истёкшим
    private fun current(value: String, accepted: Set<String>) {
        // The deadline uses >=, so with a deadline of 125_000 a call at exactly 125_000 is already
        // stale.
        if (!alive || value != id || phase !in accepted || SystemClock.elapsedRealtime() >= deadline) throw IllegalStateException("Запрос подтверждения устарел")
    }

    internal suspend fun pinIdentity() {
        val identity = client.encryption().userIdentity(client.userId(), true)
            ?: throw IllegalArgumentException("У аккаунта ещё нет identity")
        try {
            master = identity.masterKey() ?: throw IllegalArgumentException("Ключ identity недоступен")
        } finally {
            // Closed in finally, so the handle is released even when masterKey is null and the
            // method throws.
            identity.close()
        }
    }

    internal fun begin(value: String) {
        id = UUID.randomUUID().toString()
        phase = value
        deadline = SystemClock.elapsedRealtime() + ttlMs
        // The commit is tied to this attempt's id and monotonic deadline.
        completion = VerificationCommit(id, deadline, lifetime)
        expiresAt = System.currentTimeMillis() + ttlMs
        timer = scope.launch {
            delay(ttlMs)
            lock.withLock {
                // Rechecked under the lock because the attempt may have finished or the object
                // been closed while the delay ran.
                if (alive && active()) {
                    // истекает только если коммит ещё не зафиксирован
                    if (completion?.expire() != true) return@withLock
                    // terminal must not cancel this job, or the calls below fail with cancellation.
                    timer = null
                    terminal("EXPIRED", "m.timeout")
                    // Both cleanup calls are attempted, each failure is ignored, and together they
                    // are bounded to five seconds.
                    withTimeoutOrNull(5_000) {
                        runCatching { controller.cancelVerification() }
                        runCatching { controller.acknowledgeVerificationRequest(client.userId(), flow) }
                    }
                }
            }
        }
        publish()
    }

    @Synchronized
    fun close() {
        alive = false
        completion?.invalidate()
        timer?.cancel()
        if (!delegateDetached) { controller.setDelegate(null); delegateDetached = true }
        controllerClose.run()
    }

    companion object {
        @Throws(ClientException::class)
        suspend fun create(
            client: Client,
            scope: CoroutineScope,
            signedIdentity: suspend (String, VerificationCommit) -> Unit,
            changed: (Map<String, Any>) -> Unit,
            ttlMs: Long = 120_000L,
            lifetime: VerificationLifetime = VerificationLifetime(),
        ): DeviceVerification {
            // Fails with IllegalArgumentException before a controller is obtained when the account
            // has no identity; the handle is only a check and is closed at once.
            val identity = client.encryption().userIdentity(client.userId(), true)
                ?: throw IllegalArgumentException("У аккаунта ещё нет identity")
            identity.close()
            val controller = client.getSessionVerificationController()
            val verification = DeviceVerification(client, controller, scope, signedIdentity, changed, ttlMs, lifetime)
            // The delegate is attached only after the object is fully built, so no callback can
            // reach a half-built instance.
            verification.controller.setDelegate(verification.delegate)
            return verification
        }
    }
}
