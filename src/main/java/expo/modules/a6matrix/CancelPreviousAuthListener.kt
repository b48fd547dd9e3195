/*
 * Cancels the held auth listener task handle; a null handle does nothing.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.TaskHandle

class CancelPreviousAuthListener(private val previousAuthListener: TaskHandle?) {
  suspend fun run() { this.previousAuthListener?.cancel() }
}
