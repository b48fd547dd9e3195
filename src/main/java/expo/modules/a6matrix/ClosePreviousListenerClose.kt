/*
 * Runs the held ConfirmableClose for the listener; null does nothing.
 */
package expo.modules.a6matrix

internal class ClosePreviousListenerClose(private val previousListenerClose: ConfirmableClose?) {
  suspend fun run() { this.previousListenerClose?.run() }
}
