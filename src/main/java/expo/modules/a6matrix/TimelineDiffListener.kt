/*
 * Applies the SDK's timeline diffs to the module's shared items list, then emits the timeline for
 * the room. Work runs under a lock on items, so the diffs of one update land together. An update
 * is dropped whole if the module is stopping, or if the client, lifetime, timeline or active room
 * has changed.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Timeline
import org.matrix.rustcomponents.sdk.TimelineDiff
import org.matrix.rustcomponents.sdk.TimelineListener

internal class TimelineDiffListener(
  private val module: A6MatrixModule,
  private val client: Client,
  private val lifetime: VerificationLifetime,
  private val timeline: Timeline,
  private val roomId: String,
) : TimelineListener {
  override fun onUpdate(diff: List<TimelineDiff>) {
    synchronized(module.items) {
      if (module.stopping || module.client !== client || !lifetime.isCurrent() ||
        module.timeline !== timeline ||
        module.activeRoom != roomId
      ) {
        return
      }
      // Diffs apply in order, and each index refers to the list as the earlier diffs left it.
      diff.forEach { d ->
        when (d) {
          is TimelineDiff.Append -> module.items.addAll(d.values)
          is TimelineDiff.Clear -> module.items.clear()
          is TimelineDiff.PushFront -> module.items.add(0, d.value)
          is TimelineDiff.PushBack -> module.items.add(d.value)
          is TimelineDiff.PopFront ->
            if (module.items.isNotEmpty()) module.items.removeAt(0)
          is TimelineDiff.PopBack ->
            if (module.items.isNotEmpty()) module.items.removeAt(module.items.lastIndex)
          is TimelineDiff.Insert -> module.items.add(d.index.toInt(), d.value)
          is TimelineDiff.Set -> module.items[d.index.toInt()] = d.value
          is TimelineDiff.Remove -> module.items.removeAt(d.index.toInt())
          is TimelineDiff.Truncate -> {
            // Truncate trims from the end: size 5 with length 3 removes two items.
            while (module.items.size > d.length.toInt()) {
              module.items.removeAt(module.items.lastIndex)
            }
          }
          is TimelineDiff.Reset -> {
            module.items.clear()
            module.items.addAll(d.values)
          }
        }
      }
      module.emitTimeline(roomId)
    }
  }
}
