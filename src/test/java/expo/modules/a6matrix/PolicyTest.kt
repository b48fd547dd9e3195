/*
 * Checks the incoming policy that decides which of bob's events alice's timeline shows, blocks or
 * turns into system lines. Some tests write raw events through Homeserver, either from bob's first
 * device, from a second login of bob, or straight into the room unencrypted, and then read the
 * fields alice reports. Others call IncomingPolicy, EventClassification and ReactionPolicy
 * directly on SDK timeline items built by item. Rules covered include v2-encrypted media with a
 * declared size up to 20 MB, reactions with a short printable key counted once per sender, and
 * undecryptable events mapped by cause to rejected, failed or pending.
 */
package expo.modules.a6matrix

import expo.modules.kotlin.ModuleHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.matrix.rustcomponents.sdk.*
import standin.homeserver.Device
import standin.homeserver.Homeserver
import standin.homeserver.RoomEvent
import standin.homeserver.room
import standin.homeserver.send
import uniffi.matrix_sdk_crypto.UtdCause
import uniffi.matrix_sdk_ui.TimelineEventShieldStateCode.*

class PolicyTest : TwoAccounts() {
  private val bobId = "@bob:matrix.example"
  // true returns bob's existing first device; false logs bob in again as "Other" and authenticates
  // the new device, which the first test shows is treated as unverified.
  private fun device(first: Boolean) = Homeserver.read {
    if (first) Homeserver.accounts.getValue(bobId).devices.values.first()
    else Homeserver.authenticate(Homeserver.login(bobId, "Other").getValue("accessToken"))
  }
  private fun Device.send(content: JSONObject, type: String = "m.room.message") = Homeserver.send(room, this, type, content.toString(), null)
  private fun ModuleHost.event(id: String): Map<String, Any?> = messages().first { it["eventId"] == id }
  private fun ModuleHost.fields(id: String, vararg keys: String): List<Any?> {
    // Waits until the event reaches alice's timeline, then reads the keys in order.
    eventually { messages().any { it["eventId"] == id } }
    return keys.map(event(id)::get)
  }
  // v sets the file version so that a v1 file can be tested.
  private fun file(v: String = "v2") = JSONObject().put("url", "mxc://matrix.example/m").put("v", v).put("iv", "iv")
    .put("key", JSONObject().put("alg", "A256CTR").put("kty", "oct").put("k", "k")).put("hashes", JSONObject().put("sha256", "h"))
  // A null file puts a plain url instead, and a null size leaves size out of info, since
  // JSONObject.put with null removes the key.
  private fun attachment(file: JSONObject?, size: Long?) = JSONObject().put("msgtype", "m.file").put("body", "a.bin")
    .put("file", file).put("info", JSONObject().put("size", size)).apply { if (file == null) put("url", "mxc://matrix.example/m") }

  @Test
  fun messagesFromAnUnsignedDeviceOrSentInClearAreBlocked() {
    val unsigned = device(false).send(JSONObject().put("msgtype", "m.text").put("body", "sneaky"))
    val clear = "\$clear"
    Homeserver.write {
      // Appended directly to the room's events, so it carries no encryption and forms the
      // plaintext case.
      Homeserver.room(room).events += RoomEvent(clear, room, "m.room.message", bobId, null, """{"msgtype":"m.text","body":"plain"}""", 1L)
    }
    val keys = arrayOf("contentAllowed", "kind", "eventState", "securityReason", "cryptoOrigin", "body")
    // Both are blocked and rejected: UNVERIFIED_IDENTITY for the second device's encrypted
    // message, SENT_IN_CLEAR for the plaintext one.
    assertEquals(listOf(false, "blocked", "rejected", "UNVERIFIED_IDENTITY", "encrypted", "Небезопасное содержимое заблокировано"), alice.fields(unsigned, *keys))
    assertEquals(listOf(false, "blocked", "rejected", "SENT_IN_CLEAR", "plaintext", "Сообщение без шифрования заблокировано"), alice.fields(clear, *keys))
  }

  @Test
  fun mediaMustBeV2EncryptedWithADeclaredSizeUpTo20MBAndOtherEventsAreNotMessages() {
    val bob = device(true)
    // 20 × 1024 × 1024 = 20971520 bytes; exactly this size passes, and one byte more is
    // MEDIA_TOO_LARGE.
    val max = 20L * 1024 * 1024
    val cases = listOf(
      attachment(file(), max) to listOf(true, "file", max.toDouble(), ""),
      attachment(file(), max + 1) to listOf(false, "blocked", 0.0, "MEDIA_TOO_LARGE"),
      attachment(file(), null) to listOf(false, "blocked", 0.0, "MISSING_MEDIA_SIZE"),
      attachment(file("v1"), 5) to listOf(false, "blocked", 0.0, "PLAIN_MEDIA"),
      attachment(null, 5) to listOf(false, "blocked", 0.0, "MALFORMED_EVENT"),
    ).map { (content, want) -> bob.send(content) to want } + (bob.send(JSONObject(), "m.custom") to listOf(false, "system", 0.0, "UNSUPPORTED_EVENT"))
    // Blocked media report size 0.0, and the m.custom event becomes a system line with
    // UNSUPPORTED_EVENT.
    for ((id, want) in cases) assertEquals(want, alice.fields(id, "downloadAllowed", "kind", "mediaSize", "securityReason"))
    assertEquals("Размер вложения превышает 20 МБ", alice.event(cases[1].first)["body"])
    // A source with only a valid file passes; a plain url beside it, an https url, another
    // algorithm, an empty key or iv, missing hashes or unparsable JSON each give false.
    val source = { root: JSONObject -> IncomingPolicy.encryptedMedia(MediaSource(root.toString())) }
    assertTrue(source(JSONObject().put("file", file())))
    assertFalse(source(JSONObject().put("file", file()).put("url", "mxc://matrix.example/m")))
    for (edit in listOf<JSONObject.() -> Unit>(
      { put("url", "https://matrix.example/m") }, { getJSONObject("key").put("alg", "A128CTR") },
      { getJSONObject("key").put("k", "") }, { put("iv", "") }, { remove("hashes") },
    )) assertFalse(source(JSONObject().put("file", file().apply(edit))))
    assertFalse(IncomingPolicy.encryptedMedia(MediaSource("{")))
  }

  @Test
  fun reactionsWithABadShapeOrFromAnUnsignedDeviceAreIgnoredAndEachSenderCountsOnce() {
    val target = alice.sent("react")
    val bob = device(true)
    fun reaction(key: Any, extra: String = "") = JSONObject().put("target_event_id", target).put("key", key).put("pad", extra)
    // Rejected shapes: a 65-character key, the control characters 0x7F and 0x1F, a number as key,
    // content padded past 33000 characters, and an empty object.
    for (bad in listOf(reaction("k".repeat(65)), reaction("\u007F"), reaction("a\u001F"), reaction(5), reaction("big", "x".repeat(33_000)), JSONObject())) {
      bob.send(bad, ReactionPolicy.type)
    }
    // The second device's reaction is ignored, and bob's repeated thumbs up counts once.
    device(false).send(reaction("❤"), ReactionPolicy.type)
    repeat(2) { bob.send(reaction("👍"), ReactionPolicy.type) }
    val long = "k".repeat(64)
    bob.send(reaction(long), ReactionPolicy.type)
    // Waiting for the 64-character key, which is still accepted, ensures the reactions sent before
    // it were already processed.
    val seen = alice.seen("react") { it["reactions"].toString().contains(long) }
    assertEquals(listOf(long, "👍").map { mapOf("key" to it, "count" to 1, "mine" to false, "failed" to false) }, seen["reactions"])
  }

  private fun item(content: TimelineItemContent, authenticity: ShieldState = ShieldState.None, strict: ShieldState = ShieldState.None) =
    TimelineItem("i", EventTimelineItem(true, EventOrTransactionId.EventId("\$e"), bobId, ProfileDetails.Ready("Bob"), false, false,
      content, 0UL, null, null, null, true, LazyTimelineItemProvider({ if (it) strict else authenticity }, null)), "1")

  @Test
  fun undecryptableEventsAreRejectedFailedOrPendingByCause() {
    val want = mapOf("rejected" to "Небезопасное содержимое заблокировано", "decryption_failed" to "История недоступна на этом устройстве",
      "decryption_pending" to "Ожидание ключей шифрования")
    // For each UtdCause, securityReason is the cause name, kind is blocked, and body follows the
    // resulting state.
    val states = UtdCause.values().map { cause ->
      val shown = IncomingPolicy.message(item(TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.UnableToDecrypt(EncryptedMessage.MegolmV1AesSha2(cause)), null))), true)!!
      assertEquals(listOf(cause.name, "blocked", want[shown["eventState"]]), listOf("securityReason", "kind", "body").map(shown::get))
      shown["eventState"]
    }
    // In UtdCause declaration order, the first four causes are rejected, the next three failed and
    // the last two pending.
    assertEquals(List(4) { "rejected" } + List(3) { "decryption_failed" } + List(2) { "decryption_pending" }, states)
    // A state event that failed to parse becomes a system line with UNSUPPORTED_STATE.
    assertEquals(EventClassification.Result(EventClassification.State.SYSTEM, "UNSUPPORTED_STATE"),
      EventClassification.classify(TimelineItemContent.FailedToParseState("m.room.topic", "", "bad")))
  }

  @Test
  fun assessAcceptsOnlyNoShieldOrAnUnguaranteedAuthenticityAndKnownTrust() {
    val text = TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Message(MessageContent(MessageType.Text(TextMessageContent("hi", null)), "hi", false)), null))
    fun assess(authenticity: ShieldState, strict: ShieldState, encrypted: Boolean = true) =
      IncomingPolicy.assess(encrypted, item(text, authenticity, strict).asEvent()!!).let { listOf(it.allowed, it.trust, it.reason) }
    // A grey not-guaranteed authenticity shield is allowed with account_backup trust even when the
    // strict shield is red.
    assertEquals(listOf(true, "account_backup", ""), assess(ShieldState.Grey(AUTHENTICITY_NOT_GUARANTEED), ShieldState.Red(UNVERIFIED_IDENTITY)))
    // No authenticity shield with a grey strict shield is refused as UNKNOWN_TRUST.
    assertEquals(listOf(false, "unavailable", "UNKNOWN_TRUST"), assess(ShieldState.None, ShieldState.Grey(AUTHENTICITY_NOT_GUARANTEED)))
    // An unencrypted room is refused with UNENCRYPTED_ROOM.
    assertEquals(listOf(false, "unavailable", "UNENCRYPTED_ROOM"), assess(ShieldState.None, ShieldState.None, false))
  }
}
