/*
 * Tests client start, stop, server checks, session expiry and sync restart through module hosts
 * made by HostTest. The homeserver is reset before each test, and clients are stopped after it.
 * Asynchronous outcomes are polled with eventually.
 */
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
    // startClient keeps the given session map in PushStore, and a fresh account has no rooms.
    assertEquals(session, PushStore.load(context))
    assertEquals(emptyList<Any>(), host.callBlocking("loadRoomSummaries"))
  }

  @Test
  fun startClientRefusesAnotherHomeserver() {
    // The same account with a different homeserverUrl is refused, and PushStore stays empty.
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
    // Both handles are destroyed; the second stopClient must complete without throwing.
    assertTrue(client.uniffiIsDestroyed && sync.uniffiIsDestroyed)
    assertNull(host.matrix.client)
    assertNull(PushStore.client)
    host.callBlocking("stopClient")
  }

  @Test
  fun checkServerNeedsServedVersions() {
    host().callBlocking("checkServer")
    Homeserver.servesVersions = false
    assertEquals("Сервер переписки недоступен", failure { host().callBlocking("checkServer") }.message)
  }

  @Test
  fun sessionExpiryStopsTheClientAndForgetsThePushSession() {
    val session = Homeserver.register("alice")
    val host = started(session)
    // Revoking the token stops the client from its own thread, hence the poll, and exactly one
    // SESSION_EXPIRED status is emitted.
    Homeserver.revoke(session.getValue("accessToken"))
    eventually { host.matrix.client == null }
    assertEquals(listOf(mapOf("status" to "SESSION_EXPIRED")), host.events("onStatus"))
    assertNull(PushStore.load(context))
  }

  @Test
  fun syncRestartsWhenTheAppComesBack() {
    val alice = trusted("alice")
    val bob = trusted("bob")
    val room = bob.callBlocking("createRoom", "Team", listOf("@alice:matrix.example"), false) as String
    alice.callBlocking("acceptInvite", room)
    alice.callBlocking("selectRoom", room)
    bob.callBlocking("selectRoom", room)
    // With the module's sync stopped, Bob's message reaches Alice's timeline only once [restart] runs.
    fun arrivesAfter(text: String, restart: () -> Unit) {
      // The sync is stopped directly, and the 300 ms sleep gives a message time to arrive if sync
      // were still running.
      alice.matrix.sync!!.stop()
      bob.callBlocking("sendText", room, text)
      fun shown() = alice.events("onTimeline").any { e -> (e["messages"] as List<*>).any { (it as Map<*, *>)["body"] == text } }
      Thread.sleep(300)
      assertFalse(shown())
      restart()
      eventually { shown() }
    }
    // Going to the background clears PushStore.foreground. Then resumeSync and returning to the
    // foreground each bring the missed message in.
    alice.enterBackground()
    assertFalse(PushStore.foreground)
    arrivesAfter("while away") { alice.callBlocking("resumeSync") }
    arrivesAfter("back") { alice.enterForeground() }
    assertTrue(PushStore.foreground)
  }
}
