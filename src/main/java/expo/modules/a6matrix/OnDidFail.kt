/*
 * Marks an active verification FAILED with code VERIFICATION_FAILED; otherwise does nothing.
 */
package expo.modules.a6matrix

internal suspend fun DeviceVerification.onDidFail() {
  if (active()) terminal("FAILED", "VERIFICATION_FAILED")
}
