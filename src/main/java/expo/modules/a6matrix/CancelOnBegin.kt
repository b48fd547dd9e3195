/*
 * Asks the controller to cancel the verification, with no phase check.
 */
package expo.modules.a6matrix

internal suspend fun DeviceVerification.cancelOnBegin() {
  controller.cancelVerification()
}
