/*
 * Runs the held ConfirmableClose for the timeline; null does nothing.
 */
package expo.modules.a6matrix

internal class ClosePreviousTimelineClose(private val previousTimelineClose: ConfirmableClose?) {
  suspend fun run() { this.previousTimelineClose?.run() }
}
