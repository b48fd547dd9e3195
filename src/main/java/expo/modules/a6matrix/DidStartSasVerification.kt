/*
 * Moves a requested, incoming or ready verification to READY once SAS starts, then publishes.
 */
package expo.modules.a6matrix

internal suspend fun DeviceVerification.didStartSasVerification() {
  if (phase in setOf("REQUESTED", "INCOMING", "READY")) {
    phase = "READY"
    publish()
  }
}
