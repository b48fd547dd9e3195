/*
 * Wraps a timeline as a function that closes it when invoked.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.Timeline

internal class TimelineCloser(
  private val timeline: Timeline,
) : () -> Unit {
  override fun invoke() = timeline.close()
}
