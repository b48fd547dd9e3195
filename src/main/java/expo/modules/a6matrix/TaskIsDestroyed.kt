/*
 * Wraps a task handle as a function that reports whether it is already destroyed.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.TaskHandle

internal class TaskIsDestroyed(private val handle: TaskHandle) : () -> Boolean {
  override fun invoke(): Boolean = handle.uniffiIsDestroyed
}
