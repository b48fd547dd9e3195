package expo.modules.a6matrix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.homeserver.Homeserver

class ClientLifecycleTest : HostTest() {
  @Test
  fun startClientRestoresTheSessionAndSavesThePushSession() {
    val session = Homeserver.register("alice", "Alice")
    val host = started(session)
    assertEquals(session["userId"], host.matrix.client!!.userId())
    assertEquals(session, PushStore.load(context))
    assertEquals(emptyList<Any>(), host.callBlocking("loadRoomSummaries"))
  }

  @Test
  fun startClientRefusesAnotherHomeserver() {
    val session = Homeserver.register("alice") + ("homeserverUrl" to "https://elsewhere.example")
    assertEquals("Недопустимый сервер", failure { host().callBlocking("startClient", session) }.message)
    assertNull(PushStore.load(context))
  }

  @Test
  fun stopClientReleasesEveryHandleAndMayRunTwice() {
    val host = started(Homeserver.register("alice"))
    val client = host.matrix.client!!
    val sync = host.matrix.sync!!
    host.callBlocking("stopClient")
    assertTrue(client.uniffiIsDestroyed && sync.uniffiIsDestroyed)
    assertNull(host.matrix.client)
    assertNull(PushStore.client)
    host.callBlocking("stopClient")
  }

  @Test
  fun checkServerNeedsServedVersions() {
    host().callBlocking("checkServer")
    Homeserver.servesVersions = false
    assertTrue(failure { host().callBlocking("checkServer") } is Exception)
  }

  @Test
  fun sessionExpiryStopsTheClientAndForgetsThePushSession() {
    val session = Homeserver.register("alice")
    val host = started(session)
    Homeserver.revoke(session.getValue("accessToken"))
    eventually { host.matrix.client == null }
    assertEquals(listOf(mapOf("status" to "SESSION_EXPIRED")), host.events("onStatus"))
    assertNull(PushStore.load(context))
  }

  @Test
  fun syncRestartsWhenTheAppComesBack() {
    val session = Homeserver.register("alice")
    val host = started(session)
    host.enterBackground()
    assertFalse(PushStore.foreground)
    host.callBlocking("resumeSync")
    host.enterForeground()
    assertTrue(PushStore.foreground)
    // The restarted sync still notices the server's verdict on the session.
    Homeserver.revoke(session.getValue("accessToken"))
    eventually { host.events("onStatus").isNotEmpty() }
  }
}
