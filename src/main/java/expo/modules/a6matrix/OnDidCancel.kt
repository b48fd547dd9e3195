/*
 * Turns a cancel of an active verification into a terminal state, using the first cancel code
 * found.
 */
package expo.modules.a6matrix

internal suspend fun DeviceVerification.onDidCancel() {
  if (active()) {
    val code =
      controller.sasCancelInfo()?.cancelCode
        ?: controller.requestCancelInfo()?.cancelCode
        ?: "m.user"
    // m.timeout gives EXPIRED; any other code, including the m.user fallback, gives CANCELLED.
    terminal(if (code == "m.timeout") "EXPIRED" else "CANCELLED", code)
  }
}
