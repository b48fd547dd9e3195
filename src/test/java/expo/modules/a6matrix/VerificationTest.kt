/*
 * Drives device verification between two logins of one account: a trusted first device and a
 * second, untrusted login named Pixel. Helpers read the onVerification states in order, collapse
 * repeated phases and poll for a phase. sas() brings both sides to the emoji comparison. The tests
 * check the phase sequence each side reports, that an unverified device cannot create rooms until
 * verified, that ids of cancelled or replaced attempts are answered as stale, and that cancelling
 * with a mismatch trusts nobody.
 */
package expo.modules.a6matrix

import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import standin.homeserver.Homeserver

class VerificationTest : HostTest() {
  /**
   * Expected error messages: the first for an action on an unverified device, the second for an
   * unknown or cancelled request id.
   */
  private val notVerified = "Подтвердите устройство или завершите сохранение первого ключа"
  private val stale = "Запрос подтверждения устарел"

  /** Device A trusted through first key creation, device B a second, untrusted login of the account. */
  private fun devices(): Pair<ModuleHost, ModuleHost> =
    trusted("alice") to started(Homeserver.login("@alice:matrix.example", "Pixel"))

  /**
   * All onVerification bodies in arrival order.
   */
  private fun ModuleHost.states() = events("onVerification")

  /** The phases onVerification showed, repeats of one phase in a row counted once. */
  private fun ModuleHost.phases() =
    states().map { it["phase"] }.fold(listOf<Any?>()) { seen, phase -> if (seen.lastOrNull() == phase) seen else seen + phase }

  /** Waits until the latest state is in [phase] and answers it. */
  private fun ModuleHost.reached(phase: String): Map<String, Any?> {
    eventually { states().lastOrNull()?.get("phase") == phase }
    return states().last()
  }

  /** B requests, A accepts the incoming request: both sides at SAS; answers A's and B's states. */
  private fun sas(a: ModuleHost, b: ModuleHost): Pair<Map<String, Any?>, Map<String, Any?>> {
    b.callBlocking("requestVerification")
    // A must first see INCOMING to learn the request id that acceptVerification needs.
    a.callBlocking("acceptVerification", a.reached("INCOMING")["id"])
    return a.reached("SAS") to b.reached("SAS")
  }

  @Test
  fun emojiVerificationTrustsTheNewDevice() {
    val (a, b) = devices()
    assertEquals("UNVERIFIED", b.callBlocking("verificationStatus"))
    assertEquals(notVerified, failure { b.callBlocking("createRoom", "Notes", emptyList<String>(), false) }.message)
    b.callBlocking("requestVerification")
    val incoming = a.reached("INCOMING")
    // The incoming request names B's device by its id and by the name Pixel given at login.
    assertEquals(listOf(b.matrix.client!!.deviceId(), "Pixel"), listOf(incoming["deviceId"], incoming["deviceName"]))
    a.callBlocking("acceptVerification", incoming["id"])
    val (sasA, sasB) = a.reached("SAS") to b.reached("SAS")
    assertEquals(sasA["emojis"], sasB["emojis"])
    a.callBlocking("confirmVerification", sasA["id"])
    // Read without waiting, so A's WAITING state must already be published when
    // confirmVerification returns. A stays there until B confirms.
    assertEquals("WAITING", a.states().last()["phase"])
    b.callBlocking("confirmVerification", sasB["id"])
    a.reached("DONE")
    b.reached("DONE")
    // Only the first phase differs: the receiving side starts at INCOMING and the requesting side
    // at REQUESTED.
    assertEquals(listOf("INCOMING", "READY", "SAS", "WAITING", "CHECKING", "DONE"), a.phases())
    assertEquals(listOf("REQUESTED", "READY", "SAS", "WAITING", "CHECKING", "DONE"), b.phases())
    assertEquals("VERIFIED", b.callBlocking("verificationStatus"))
    val roomId = b.callBlocking("createRoom", "Notes", emptyList<String>(), false) as String
    b.callBlocking("selectRoom", roomId)
    b.callBlocking("sendText", roomId, "Проверено")
    eventually { b.events("onTimeline").any { (it["messages"] as List<*>).any { m -> (m as Map<*, *>)["status"] == "sent" } } }
  }

  @Test
  fun cancelBeforeSasEndsBothSidesAndOnlyAFinishedAttemptMakesWayForANewOne() {
    val (a, b) = devices()
    b.callBlocking("requestVerification")
    val first = b.reached("REQUESTED")["id"]
    // A second request while the first is still running is refused.
    assertEquals("Проверка уже идёт", failure { b.callBlocking("requestVerification") }.message)
    val incoming = a.reached("INCOMING")
    assertEquals(stale, failure { a.callBlocking("acceptVerification", "unknown") }.message)
    // The false argument cancels as a plain user cancel, and both sides report code m.user.
    a.callBlocking("cancelVerification", incoming["id"], false)
    assertEquals("m.user", a.reached("CANCELLED")["code"])
    assertEquals("m.user", b.reached("CANCELLED")["code"])
    assertEquals(stale, failure { a.callBlocking("acceptVerification", incoming["id"]) }.message)
    b.callBlocking("requestVerification")
    // After the cancel, a new request is allowed and gets a fresh id. The old id is then stale for
    // cancelling too.
    assertNotEquals(first, b.reached("REQUESTED")["id"])
    assertEquals(stale, failure { b.callBlocking("cancelVerification", first, false) }.message)
  }

  @Test
  fun aMismatchDuringSasCancelsBothSidesAndTrustsNobody() {
    val (a, b) = devices()
    val (sasA, sasB) = sas(a, b)
    b.callBlocking("confirmVerification", sasB["id"])
    // Cancelling with true after B has already confirmed reports m.mismatched_sas on both sides.
    // B's lone confirmation leaves it UNVERIFIED.
    a.callBlocking("cancelVerification", sasA["id"], true)
    assertEquals("m.mismatched_sas", a.reached("CANCELLED")["code"])
    assertEquals("m.mismatched_sas", b.reached("CANCELLED")["code"])
    assertEquals("UNVERIFIED", b.callBlocking("verificationStatus"))
  }
}
