/*
 * Runs the held ConfirmableClose for auth; a null value does nothing.
 */
package expo.modules.a6matrix

internal class ClosePreviousAuthClose(private val previousAuthClose: ConfirmableClose?) {
  suspend fun run() { this.previousAuthClose?.run() }
}
