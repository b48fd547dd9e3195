/*
 * Wraps a timeline as a function that reports whether it is already destroyed.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.Timeline

internal class TimelineIsDestroyed(
  private val timeline: Timeline,
) : () -> Boolean {
  override fun invoke(): Boolean = timeline.uniffiIsDestroyed
}
