/*
 * Covers sending, replying, editing, redacting, retrying and reacting to messages between the
 * accounts alice and bob in room, all provided by TwoAccounts. Each test drives one side through
 * callBlocking and waits on the other side's timeline with seen, whose optional predicate picks
 * the state to wait for. Setting Homeserver.refuseSends makes sends fail, which reaches the failed
 * local echoes and their retry and abort paths.
 */
package expo.modules.a6matrix

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.homeserver.Homeserver

class MessagesTest : TwoAccounts() {
  /**
   * Expected reactions list for a single key; failed is always false here.
   */
  private fun reactions(key: String, count: Int, mine: Boolean) =
    listOf(mapOf("key" to key, "count" to count, "mine" to mine, "failed" to false))

  @Test
  fun sendTextIsQueuedThenSentAndSeenByTheOtherAccount() {
    val eventId = alice.sent("hello")
    // From every onTimeline event alice emitted, takes the first message whose body is hello, so
    // its status can be followed over time.
    val statuses = alice.events("onTimeline").mapNotNull { s -> (s["messages"] as List<Map<String, Any?>>).firstOrNull { it["body"] == "hello" } }
    assertEquals("queued", statuses.first()["status"])
    // The queued echo and the sent message keep one id through the whole sequence.
    assertEquals(listOf(alice.seen("hello")["id"]), statuses.map { it["id"] }.distinct())
    val seen = bob.seen("hello")
    // Bob sees the event id, own false, alice's display name, allowed content and owner_signed
    // trust; alice's own copy reads verified.
    assertEquals(listOf(eventId, false, "Alice", true, "owner_signed"), listOf("eventId", "own", "senderName", "contentAllowed", "senderTrust").map(seen::get))
    assertEquals("verified", alice.seen("hello")["senderTrust"])
    // Blank text and text over 10000 characters are rejected before sending.
    assertEquals("Введите сообщение.", failure { alice.callBlocking("sendText", room, "  ") }.message)
    assertEquals("Сообщение должно быть не длиннее 10000 символов.", failure { alice.callBlocking("sendText", room, "x".repeat(10_001)) }.message)
  }

  @Test
  fun sendReplyCarriesTheRepliedEvent() {
    val question = alice.sent("question")
    bob.callBlocking("sendReply", room, question, "answer")
    // The reply's replyTo holds the event id of the message it answers.
    assertEquals(question, alice.seen("answer")["replyTo"])
  }

  @Test
  fun editMessageChangesOwnTextOnBothSides() {
    val eventId = alice.sent("draft")
    // Only the author may edit; bob's attempt on alice's message fails.
    assertEquals("Можно менять только свои сообщения", failure { bob.callBlocking("editMessage", room, eventId, "mine") }.message)
    alice.callBlocking("editMessage", room, eventId, "final")
    assertEquals(true, alice.seen("final") { it["editStatus"] == "" }["edited"])
    assertEquals(eventId, bob.seen("final") { it["edited"] == true }["eventId"])
  }

  @Test
  fun redactMessageTurnsOwnMessageIntoASystemLine() {
    val eventId = alice.sent("oops")
    alice.callBlocking("redactMessage", room, eventId)
    // On both sides the redacted message becomes a system line that keeps its event id.
    for (host in listOf(alice, bob)) assertEquals("system", host.seen("Системное событие чата") { it["eventId"] == eventId }["kind"])
  }

  @Test
  fun failedSendsAreRetriedOrAborted() {
    Homeserver.refuseSends = true
    alice.callBlocking("sendText", room, "first")
    alice.callBlocking("sendText", room, "second")
    // Both sends fail while the server refuses them; second is aborted and disappears from the
    // list.
    val first = alice.seen("first") { it["status"] == "failed" }["id"]
    alice.callBlocking("abortFailedSend", room, alice.seen("second") { it["status"] == "failed" }["id"])
    assertTrue(alice.messages().none { it["body"] == "second" })
    Homeserver.refuseSends = false
    alice.callBlocking("retryEventSend", room, first)
    // Once sends are allowed, first is retried and keeps the same id when it reaches sent.
    assertEquals(first, alice.seen("first") { it["status"] == "sent" }["id"])
    bob.seen("first")
    // A message that is already sent can no longer be aborted.
    assertEquals(
      "Это сообщение уже отправлено, отменено или недоступно в текущем чате.",
      failure { alice.callBlocking("abortFailedSend", room, first) }.message,
    )
  }

  @Test
  fun retrySendActionRetriesAFailedEditAndDeletion() {
    val eventId = alice.sent("keep")
    Homeserver.refuseSends = true
    alice.callBlocking("editMessage", room, eventId, "changed")
    alice.callBlocking("redactMessage", room, eventId)
    // With sends refused, the edit and the redaction are both marked failed on one message;
    // retrySendAction then resends each one by its kind.
    alice.seen("changed") { it["editStatus"] == "failed" && it["deleteStatus"] == "failed" }
    Homeserver.refuseSends = false
    alice.callBlocking("retrySendAction", room, eventId, "edit")
    bob.seen("changed") { it["edited"] == true }
    alice.callBlocking("retrySendAction", room, eventId, "delete")
    bob.seen("Системное событие чата") { it["eventId"] == eventId }
  }

  @Test
  fun reactionsAreCountedPerSenderAndTheSameOneAgainRemovesIt() {
    val eventId = alice.sent("react")
    bob.callBlocking("sendReaction", room, eventId, "👍")
    alice.seen("react") { it["reactions"] == reactions("👍", 1, false) }
    alice.callBlocking("sendReaction", room, eventId, "👍")
    // Each sender counts once: bob's then alice's thumbs up give count 2 with mine true for bob,
    // and the reaction events themselves never appear as messages.
    bob.seen("react") { it["reactions"] == reactions("👍", 2, true) && it["pendingReactions"] == emptyList<String>() }
    assertEquals(listOf("react"), bob.messages().map { it["body"] })
    // Sending the same key again removes it, bringing the count back to 1.
    bob.callBlocking("sendReaction", room, eventId, "👍")
    alice.seen("react") { it["reactions"] == reactions("👍", 1, true) }
    assertEquals("Некорректная реакция", failure { bob.callBlocking("sendReaction", room, eventId, "") }.message)
  }

  @Test
  fun aReactionThatDidNotReachTheServerStaysPendingUntilDiscarded() {
    val eventId = alice.sent("later")
    Homeserver.refuseSends = true
    // The refused reaction throws, yet stays listed as pending until discarded; a second discard
    // fails because nothing is queued.
    failure { alice.callBlocking("sendReaction", room, eventId, "❤") }
    alice.seen("later") { it["pendingReactions"] == listOf("❤") }
    alice.callBlocking("discardPendingReaction", room, eventId, "❤")
    alice.seen("later") { it["pendingReactions"] == emptyList<String>() }
    assertEquals(
      "Реакция уже отправлена или убрана из очереди.",
      failure { alice.callBlocking("discardPendingReaction", room, eventId, "❤") }.message,
    )
  }
}
