package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.SyncService

/**
 * Stops a previously-running [SyncService], if there is one.
 */
private suspend fun stopPreviousSyncService(previousSync: SyncService?) { previousSync?.stop() }
