/*
 * Runs the module's timeline functions end to end through ModuleHost against the in-memory
 * homeserver. TwoAccounts prepares a room that alice creates and bob joins. Its helpers read the
 * newest onTimeline snapshot for that room and poll until a message reaches a wanted state. Each
 * test drives calls on one account and checks what that account or the other one reports through
 * events or summaries.
 */
package expo.modules.a6matrix

import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import standin.homeserver.Homeserver
import standin.homeserver.createRoom
import standin.homeserver.markUnread

/** Alice and Bob, both trusted, in one encrypted room that both have selected. */
abstract class TwoAccounts : HostTest() {
  lateinit var alice: ModuleHost
  lateinit var bob: ModuleHost
  lateinit var room: String

  @Before
  fun twoAccounts() {
    alice = trusted("alice")
    bob = trusted("bob")
    room = alice.callBlocking("createRoom", "Team", listOf("@bob:matrix.example"), false) as String
    bob.callBlocking("acceptInvite", room)
    alice.callBlocking("selectRoom", room)
    bob.callBlocking("selectRoom", room)
  }

  @Suppress("UNCHECKED_CAST")
  fun ModuleHost.messages() = events("onTimeline").last { it["roomId"] == room }["messages"] as List<Map<String, Any?>>

  /** Waits until the latest message with [body] passes [check], and answers it. */
  fun ModuleHost.seen(body: String, check: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    // The let chain answers null while no message has the body, and false while check fails, so
    // eventually keeps polling in both cases.
    eventually { messages().lastOrNull { it["body"] == body }?.let(check) == true }
    return messages().last { it["body"] == body }
  }

  /** Sends [text] and answers its event id once both accounts show it sent. */
  fun ModuleHost.sent(text: String): String {
    callBlocking("sendText", room, text)
    // Waits for the sender's own copy to reach status sent to learn its event id. It then waits
    // for the other account to show the same event id, so the id is returned only once both
    // accounts have the message.
    val eventId = seen(text) { it["status"] == "sent" }["eventId"]
    (if (this === alice) bob else alice).seen(text) { it["eventId"] == eventId }
    return eventId as String
  }
}

class TimelineTest : TwoAccounts() {
  @Test
  fun selectRoomShowsTheLatestEventsAndPaginateBackwardsTheOlderOnesInOrder() {
    repeat(31) { bob.callBlocking("sendText", room, "m${it + 1}") }
    assertEquals(false, alice.callBlocking("selectRoom", room))
    // With 31 messages, selectRoom shows only the newest 30 (m2 to m31, oldest first). One
    // paginateBackwards adds m1 at the front.
    assertEquals((2..31).map { "m$it" }, alice.messages().map { it["body"] })
    alice.callBlocking("paginateBackwards", room)
    assertEquals((1..31).map { "m$it" }, alice.messages().map { it["body"] })
  }

  @Test
  fun openRoomSubscribesTheActiveRoomAgain() {
    // Stops alice's sync directly, so the later message can reach her only if openRoom subscribes
    // again.
    alice.matrix.sync!!.stop()
    alice.callBlocking("openRoom", room)
    bob.callBlocking("sendText", room, "after")
    alice.seen("after")
  }

  @Test
  fun closeRoomStopsTheSnapshots() {
    alice.callBlocking("closeRoom", room)
    val before = alice.events("onTimeline").size
    bob.callBlocking("sendText", room, "unseen")
    bob.seen("unseen") { it["status"] == "sent" }
    // The pause gives a late snapshot time to appear. The count must still equal the one taken
    // before bob sent.
    Thread.sleep(300)
    assertEquals(before, alice.events("onTimeline").size)
    assertEquals("Чат закрыт", failure { alice.callBlocking("sendText", room, "hi") }.message)
  }

  @Test
  fun aRoomWithoutEncryptionIsRefused() {
    // Made on the homeserver directly with encryption off (third argument false), bypassing the
    // module's createRoom.
    val plain = Homeserver.createRoom("@alice:matrix.example", "Plain", false, false, emptyList())
    assertEquals("Чат без сквозного шифрования заблокирован", failure { alice.callBlocking("selectRoom", plain) }.message)
  }

  @Test
  fun markRoomReadSendsTheReceiptAndClearsTheUnreadFlag() {
    bob.sent("read me")
    Homeserver.markUnread(room, "@alice:matrix.example", true)
    fun summary() = (alice.callBlocking("loadRoomSummaries") as List<Map<String, Any?>>).single()
    assertEquals(1, summary()["unreadCount"])
    assertEquals(true, summary()["markedUnread"])
    // markRoomRead takes the message's id field, not its eventId. Afterwards both the count of 1
    // and the marked-unread flag must clear.
    alice.callBlocking("markRoomRead", room, alice.seen("read me")["id"])
    assertEquals(0, summary()["unreadCount"])
    assertEquals(false, summary()["markedUnread"])
  }

  @Test
  fun sendTypingReachesTheOtherAccountWithTheDisplayName() {
    bob.callBlocking("sendTyping", room, true)
    // The typing list carries the display name Bob, not the user id. Stopping typing publishes an
    // empty list rather than no event.
    eventually { alice.events("onTyping").lastOrNull() == mapOf("roomId" to room, "names" to listOf("Bob")) }
    bob.callBlocking("sendTyping", room, false)
    eventually { alice.events("onTyping").last() == mapOf("roomId" to room, "names" to emptyList<String>()) }
  }
}
