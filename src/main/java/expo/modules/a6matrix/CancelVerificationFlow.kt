package expo.modules.a6matrix

/**
 * Declines through the controller only when both mismatch and hasSas are true; otherwise cancels.
 */
internal suspend fun DeviceVerification.cancelVerificationFlow(mismatch: Boolean, hasSas: Boolean) {
  if (mismatch && hasSas) {
    controller.declineVerification()
  } else {
    controller.cancelVerification()
  }
}
