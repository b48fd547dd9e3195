package expo.modules.a6matrix

import expo.modules.kotlin.modules.Module
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.TaskHandle
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineItem

class A6MatrixModule : Module() {
    private val mutex = Mutex()
    private var client: Client? = null
    private var sync: SyncService? = null
    private var verification: DeviceVerification? = null
    private var listener: TaskHandle? = null
    private var typingHandle: TaskHandle? = null
    private var authListener: TaskHandle? = null
    private var authClose: ConfirmableClose? = null
    private var listenerClose: ConfirmableClose? = null
    private var timelineClose: ConfirmableClose? = null
    private var syncClose: ConfirmableClose? = null
    private var clientClose: ConfirmableClose? = null
    private var pendingShutdown: RetryableShutdown? = null
    private var activeSession: Map<String, String>? = null
    @Volatile private var authFailed = false
    @Volatile private var stopping = false
    @Volatile private var timeline: Timeline? = null
    @Volatile private var activeRoom = ""
    @Volatile private var ownerGrant: VerificationCommit? = null
    @Volatile private var ownerTrusted = false
    @Volatile private var lifetime = VerificationLifetime()
    private val items = mutableListOf<TimelineItem>()
    private var reactionPending = JSONObject()
    private var reactionStore = ""
    private var reactionSeen = JSONObject()
    private var reactionSeenStore = ""

    /**
     * The mutex serializes restarts, but stopClient does not take it, so the shutdown flags are
     * checked again after stop().
     */
    private suspend fun restartSync() = withContext(Dispatchers.IO) {
        mutex.withLock {
            val current = sync ?: return@withContext
            if (stopping || authFailed) return@withContext
            // A failing stop() is ignored so the service can still be started again.
            runCatching { current.stop() }
            // Start only if the service was not replaced or shut down while it was stopping.
            if (sync !== current || stopping || authFailed) return@withContext
            current.start()
        }
    }

    private suspend fun stopClient() {
        PushStore.client = null
        PushStore.sync = null
        typingHandle?.cancel()
        typingHandle = null
        // If an earlier shutdown failed partway, it is resumed from pendingShutdown. The fields
        // are already null by then, so a new plan would have nothing to close.
        val shutdown = pendingShutdown ?: run {
            // Handles are captured before the fields are cleared, so each step acts on the original instance.
            val lifetime = this.lifetime
            val ownerGrant = this.ownerGrant
            val client = this.client
            val activeSession = this.activeSession
            val verification = this.verification
            val authListener = this.authListener
            val listener = this.listener
            val timeline = this.timeline
            val sync = this.sync
            val authClose = this.authClose
            val listenerClose = this.listenerClose
            val timelineClose = this.timelineClose
            val syncClose = this.syncClose
            val clientClose = this.clientClose
            // Steps run in list order: grants are invalidated and send queues disabled before
            // anything closes, listeners are cancelled before their closers run, sync stops before
            // it is closed, and the client closes last.
            RetryableShutdown(
                listOf(
                    lifetime,
                    ownerGrant,
                    client,
                    activeSession,
                    verification,
                    authListener,
                    listener,
                    timeline,
                    sync,
                ),
                listOf(
                    RetryableShutdown.Step(RetryableShutdown.Boundary.LIFETIME_INVALIDATE) { lifetime.invalidate() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.OWNER_GRANT_INVALIDATE) { ownerGrant?.invalidate() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.QUEUES_DISABLE) { client?.enableAllSendQueues(false) },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.VERIFICATION_CLOSE) { verification?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.AUTH_LISTENER_CANCEL) { authListener?.cancel() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.AUTH_LISTENER_CLOSE) { authClose?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.TIMELINE_LISTENER_CANCEL) { listener?.cancel() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.TIMELINE_LISTENER_CLOSE) { listenerClose?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.TIMELINE_CLOSE) { timelineClose?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.SYNC_STOP) { sync?.stop() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.SYNC_CLOSE) { syncClose?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.CLIENT_CLOSE) { clientClose?.close() },
                    RetryableShutdown.Step(RetryableShutdown.Boundary.ITEMS_CLEAR) {
                        // The reaction caches are reset under the same lock as items, so no reader
                        // sees cleared items with stale reactions.
                        synchronized(items) {
                            items.clear()
                            reactionPending = JSONObject()
                            reactionStore = ""
                            reactionSeen = JSONObject()
                            reactionSeenStore = ""
                        }
                    },
                ),
            ).also {
                // These flags are set before resume(), so restartSync stays a no-op for the whole
                // shutdown.
                stopping = true
                pendingShutdown = it
                authFailed = true
                this.ownerGrant = null
                ownerTrusted = false
                this.client = null
                this.activeSession = null
                this.verification = null
                this.authListener = null
                this.listener = null
                this.timeline = null
                this.sync = null
                this.authClose = null
                this.listenerClose = null
                this.timelineClose = null
                this.syncClose = null
                this.clientClose = null
                activeRoom = ""
            }
        }
        shutdown.resume()
        // An incomplete shutdown throws here. pendingShutdown stays set and stopping stays true,
        // so the next stopClient call retries the same steps.
        check(shutdown.complete) { "Native shutdown завершён не полностью" }
        pendingShutdown = null
        stopping = false
    }

    private fun cleanDownloads() {
        // listFiles() returns null when the directory is missing, so nothing is deleted then.
        File(context().cacheDir, "a6-downloads").listFiles()?.forEach { it.delete() }
        File(context().cacheDir, "Audio").listFiles()?.forEach { it.delete() }
    }

    private fun cleanDirectory(dir: File) {
        // A missing directory counts as already cleaned.
        if (!dir.exists()) return
        val deleted = dir.deleteRecursively()
        // deleteRecursively can remove some files and then fail, so both its result and the
        // directory's absence are checked.
        check(deleted && !dir.exists()) { "Не удалось удалить локальные файлы ${dir.name}" }
    }

}
