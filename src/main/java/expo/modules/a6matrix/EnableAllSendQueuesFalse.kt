/*
 * Disables all send queues on the client, returning any thrown exception as a failed Result.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.Client

internal suspend fun enableAllSendQueuesFalse(
    active: Client,
): Result<Unit> =
    runCatching {
        active.enableAllSendQueues(false)
    }
