/*
 * Runs the given ConfirmableClose when present; a null argument is ignored.
 */
package expo.modules.a6matrix

private fun runPreviousClientClose(previous: ConfirmableClose?) { previous?.run() }
