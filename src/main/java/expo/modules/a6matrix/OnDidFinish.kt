/*
 * Runs only for a confirmed verification in WAITING: it publishes CHECKING, then polls until the
 * session is VERIFIED and runs signedIdentity, within the deadline, ending in DONE if the attempt
 * is still current.
 */
package expo.modules.a6matrix

import android.os.SystemClock
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import org.matrix.rustcomponents.sdk.VerificationState

internal suspend fun DeviceVerification.onDidFinish() {
  if (phase != "WAITING" || !confirmed) return
  phase = "CHECKING"
  publish()
  val commit = requireNotNull(completion)
  commit.checking()
  // Clamped to 1–40000 ms: 500 ms past the deadline gives 1 ms, so withTimeout expires almost at
  // once.
  val remaining = min(40000L, max(1L, deadline - SystemClock.elapsedRealtime()))
  withTimeout(remaining) {
    // Poll until the SDK reports this session as verified
    while (client.encryption().verificationState() != VerificationState.VERIFIED) delay(200L)
    signedIdentity(master, commit)
  }
  if (!alive || id != commit.attemptId || phase != "CHECKING") error("Check failed.")
  commit.requireAuthorized()
  terminal("DONE")
}
