/*
 * Restarts the module's sync on start by delegating entirely to restartSync.
 */
package expo.modules.a6matrix

internal suspend fun restartSyncOnStart(
    module: A6MatrixModule,
) {
    module.restartSync()
}
