/*
 * Checks, under Robolectric, three rules of the module's teardown and verification code. The first
 * is a step-by-step shutdown that resumes at the step that threw. The second is a close that is
 * retried until the destroyed query answers true and is then refused. The third is a verification
 * commit whose authorization depends on expiry, an elapsedRealtime deadline and a shared lifetime.
 * ShadowSystemClock moves elapsed time forward, so the deadline cases run without waiting.
 */
package expo.modules.a6matrix

import android.os.SystemClock
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class ShutdownRulesTest {
  /**
   * Builds one Step per Boundary in declaration order, each calling action with its own boundary,
   * so a test can record which steps ran and make one of them throw.
   */
  private fun steps(action: (RetryableShutdown.Boundary) -> Unit) =
    RetryableShutdown.Boundary.entries.map { b -> RetryableShutdown.Step(b) { action(b) } }

  @Test
  fun retryableShutdownResumesAtTheFailedStep() = runBlocking {
    val ran = mutableListOf<RetryableShutdown.Boundary>()
    var failSync = true
    val shutdown = RetryableShutdown(listOf(null, "client"), steps { b ->
      if (b == RetryableShutdown.Boundary.SYNC_STOP && failSync) error("sync stop failed")
      ran += b
    })
    // The first pass throws at SYNC_STOP before recording it. runCatching lets the test go on to
    // check that only the earlier boundaries ran.
    runCatching { shutdown.resume() }
    assertFalse(shutdown.complete)
    assertEquals(RetryableShutdown.Boundary.entries.takeWhile { it != RetryableShutdown.Boundary.SYNC_STOP }, ran)
    failSync = false
    // The retry has to start at SYNC_STOP: ran equalling entries exactly shows that no earlier
    // step ran twice.
    shutdown.resume()
    assertTrue(shutdown.complete)
    assertEquals(RetryableShutdown.Boundary.entries, ran)
  }

  @Test
  fun confirmableCloseRetriesUntilDestroyedThenRefuses() {
    var closes = 0
    var destroyed = false
    // Expected counts: two failed runs while not destroyed give closes 2. One more run after
    // destroyed turns true gives 3 and still fails. The fourth run is refused with
    // IllegalStateException without calling close, so closes stays 3.
    val close = ConfirmableClose({ destroyed }) { closes++; error("close failed") }
    assertTrue(runCatching { close.run() }.isFailure)
    assertTrue(runCatching { close.run() }.isFailure)
    assertEquals(2, closes)
    destroyed = true
    assertTrue(runCatching { close.run() }.isFailure)
    val refused = runCatching { close.run() }.exceptionOrNull()
    assertTrue(refused is IllegalStateException)
    assertEquals(3, closes)
  }

  @Test
  fun confirmableCloseCountsAFailingQueryAsDestroyed() {
    var closes = 0
    // A query that throws counts as destroyed. The single close failure carries the query's
    // exception as suppressed, and the next run is refused without a second close.
    val close = ConfirmableClose({ error("query failed") }) { closes++; error("close failed") }
    val first = runCatching { close.run() }.exceptionOrNull()!!
    assertEquals("query failed", first.suppressed.single().message)
    assertTrue(runCatching { close.run() }.exceptionOrNull() is IllegalStateException)
    assertEquals(1, closes)
  }

  @Test
  fun verificationCommitExpiresBeforeButNotAfterCommit() {
    val lifetime = VerificationLifetime()
    // The deadline is one second ahead. After commit has run its block, five seconds later
    // authorized still holds and expire answers false, so only invalidating the lifetime ends it.
    val open = VerificationCommit("a", SystemClock.elapsedRealtime() + 1_000, lifetime)
    assertTrue(open.authorized())
    var published = false
    open.commit { published = true }
    assertTrue(published)
    ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
    assertTrue(open.authorized())
    assertFalse(open.expire())
    lifetime.invalidate()
    assertFalse(open.authorized())
  }

  @Test
  fun verificationCommitRefusesOnceExpiredOrPastItsDeadline() {
    val lifetime = VerificationLifetime()
    val expired = VerificationCommit("a", SystemClock.elapsedRealtime() + 60_000, lifetime)
    assertTrue(expired.expire())
    assertFalse(expired.authorized())
    var ran = false
    assertTrue(runCatching { expired.commit { ran = true } }.isFailure)
    assertFalse(ran)
    // Calling checking first does not extend the deadline: two seconds past a one-second deadline,
    // requireAuthorized fails.
    val late = VerificationCommit("b", SystemClock.elapsedRealtime() + 1_000, lifetime)
    late.checking()
    ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    assertTrue(runCatching { late.requireAuthorized() }.isFailure)
    val ended = VerificationCommit("c", SystemClock.elapsedRealtime() + 60_000, lifetime)
    ended.invalidate()
    assertTrue(runCatching { ended.checking() }.isFailure)
  }
}
