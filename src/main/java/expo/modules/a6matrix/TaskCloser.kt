/*
 * Wraps a task handle as a function that closes it when invoked.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.TaskHandle

internal class TaskCloser(private val handle: TaskHandle) : () -> Unit {
  override fun invoke() = handle.close()
}
