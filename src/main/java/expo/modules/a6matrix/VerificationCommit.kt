package expo.modules.a6matrix

import android.os.SystemClock

/**
 * One verification attempt's grant. Before it is committed it is authorized only while its
 * lifetime is current, it has not expired and [deadline] (elapsedRealtime) has not passed; once
 * committed only the lifetime and invalidation count.
 */
class VerificationCommit(
  val attemptId: String,
  private val deadline: Long,
  private val lifetime: VerificationLifetime,
) {
  private enum class State { OPEN, CHECKING, COMMITTED, EXPIRED, INVALID }

  private var state = State.OPEN

  @Synchronized
  fun authorized(): Boolean = when (state) {
    State.OPEN, State.CHECKING -> lifetime.isCurrent() && SystemClock.elapsedRealtime() < deadline
    State.COMMITTED -> lifetime.isCurrent()
    State.EXPIRED, State.INVALID -> false
  }

  fun requireAuthorized() {
    check(authorized()) { "Запрос подтверждения устарел" }
  }

  @Synchronized
  fun checking() {
    requireAuthorized()
    if (state == State.OPEN) state = State.CHECKING
  }

  /** Runs [block] and marks the grant committed, both under the grant's lock. */
  @Synchronized
  fun commit(block: () -> Unit) {
    requireAuthorized()
    block()
    state = State.COMMITTED
  }

  /** False for a committed grant; any other grant stops being authorized. */
  @Synchronized
  fun expire(): Boolean {
    if (state == State.COMMITTED) return false
    if (state != State.INVALID) state = State.EXPIRED
    return true
  }

  @Synchronized
  fun invalidate() {
    state = State.INVALID
  }
}
