/*
 * Cancels the held timeline listener task handle; run skips a null handle.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.TaskHandle

class CancelPreviousTimelineListener(private val previousTimelineListener: TaskHandle?) {
  suspend fun run() { this.previousTimelineListener?.cancel() }
}
