/*
 * Runs shutdown actions in the exact Boundary order, remembering progress so a failed shutdown can
 * be resumed.
 */
package expo.modules.a6matrix

internal class RetryableShutdown(retained: List<Any?>, private val steps: List<Step>) {
    enum class Boundary {
        LIFETIME_INVALIDATE,
        OWNER_GRANT_INVALIDATE,
        QUEUES_DISABLE,
        VERIFICATION_CLOSE,
        AUTH_LISTENER_CANCEL,
        AUTH_LISTENER_CLOSE,
        TIMELINE_LISTENER_CANCEL,
        TIMELINE_LISTENER_CLOSE,
        TIMELINE_CLOSE,
        SYNC_STOP,
        SYNC_CLOSE,
        CLIENT_CLOSE,
        ITEMS_CLEAR,
    }

    data class Step(val boundary: Boundary, val action: suspend () -> Unit)

    /**
     * A copy of retained, held only so its size can be reported.
     */
    private val retainedResources = retained.toList()
    /**
     * Index of the first step not yet finished.
     */
    private var next = 0

    init {
        require(steps.map { it.boundary } == Boundary.entries) { "Shutdown boundaries must be complete and ordered" }
    }

    internal val complete get() = next == steps.size
    internal val retainedCount get() = retainedResources.size
    internal val completedBoundaries: Set<Boundary> get() = steps.take(next).mapTo(LinkedHashSet()) { it.boundary }

    /**
     * If an action throws, next is not advanced, so the next call retries that step and skips
     * completed ones.
     */
    internal suspend fun resume() {
        while (next < steps.size) {
            steps[next].action()
            next += 1
        }
    }
}
