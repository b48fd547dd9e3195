/*
 * Moves an accepted request to READY and publishes it, but only from REQUESTED, INCOMING or READY.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.withTimeout

internal suspend fun DeviceVerification.onDidAcceptVerificationRequest() {
  if (phase !in setOf("REQUESTED", "INCOMING", "READY")) return
  phase = "READY"
  publish()
  if (outgoing && !sasStarted) {
    // Set before starting so repeated accepts start SAS at most once.
    sasStarted = true
    withTimeout(15000L) { controller.startSasVerification() }
  }
}
