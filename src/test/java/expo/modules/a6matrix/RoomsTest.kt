/*
 * Tests the room operations the module exposes between two trusted clients, alice and bob, created
 * before each test. Rooms normally come from room, which has alice create the room with bob
 * invited and, unless join is false, has bob accept. A few come from Homeserver.createRoom to get
 * unencrypted or server-created rooms. Assertions use assertHas, which compares only the named
 * keys, so summaries and details may carry other fields.
 */
package expo.modules.a6matrix

import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import standin.homeserver.Homeserver
import standin.homeserver.createRoom

@Suppress("UNCHECKED_CAST")
class RoomsTest : HostTest() {
  private val aliceId = "@alice:matrix.example"
  private val bobId = "@bob:matrix.example"
  private lateinit var alice: ModuleHost
  private lateinit var bob: ModuleHost

  @Before
  fun accounts() {
    alice = trusted("alice")
    bob = trusted("bob")
  }

  private fun room(name: String = "Plans", direct: Boolean = false, join: Boolean = true): String =
    (alice.callBlocking("createRoom", name, listOf(bobId), direct) as String).also { if (join) bob.callBlocking("acceptInvite", it) }

  private fun ModuleHost.summary(roomId: String) =
    (callBlocking("loadRoomSummaries") as List<Map<String, Any?>>).firstOrNull { it["id"] == roomId }

  private fun ModuleHost.details(roomId: String) = callBlocking("loadRoomDetails", roomId) as Map<String, Any?>

  private fun ModuleHost.members(roomId: String) =
    (details(roomId)["members"] as List<Map<String, Any?>>).associateBy { it["userId"] }

  private fun assertHas(actual: Map<String, Any?>?, vararg expected: Pair<String, Any?>) =
    assertEquals(expected.toMap(), actual.orEmpty().filterKeys { k -> expected.any { it.first == k } })

  @Test
  fun createRoomShowsTheInvitedUserAnInvite() {
    val id = room(join = false)
    val invite = bob.summary(id)
    assertHas(invite, "name" to "Plans", "invited" to true, "inviterId" to aliceId, "inviterName" to "Alice", "encrypted" to true,
      "direct" to false, "unreadCount" to 0, "markedUnread" to false, "previewKind" to "none")
    // An invite still carries a positive last timestamp.
    assertTrue(invite!!["lastTimestamp"] as Double > 0)
    // For the creator the room is not an invite and has no inviter.
    assertHas(alice.summary(id), "invited" to false, "inviterId" to "")
  }

  @Test
  fun acceptInviteJoinsUnlessTheInviterIsIgnoredOrTheRoomUnencrypted() {
    val id = room(join = false)
    bob.callBlocking("ignoreUser", aliceId)
    // While alice is ignored, bob cannot accept, and the summary marks the inviter as ignored;
    // after unignoring, accepting works.
    assertEquals("Сначала разблокируйте отправителя приглашения.", failure { bob.callBlocking("acceptInvite", id) }.message)
    assertHas(bob.summary(id), "invited" to true, "inviterIgnored" to true)
    bob.callBlocking("unignoreUser", aliceId)
    bob.callBlocking("acceptInvite", id)
    assertHas(alice.members(id)[bobId], "membership" to "join")
    // A client outside the module invites bob to a room without encryption.
    val plain = Homeserver.createRoom(aliceId, "Plain", false, false, listOf(bobId))
    // An unencrypted room is refused, and bob stays invited.
    assertEquals("Чат без сквозного шифрования заблокирован", failure { bob.callBlocking("acceptInvite", plain) }.message)
    assertHas(alice.members(plain)[bobId], "membership" to "invite")
  }

  @Test
  fun loadRoomSummariesListsJoinedRoomsWithTheirState() {
    val id = room("", direct = true)
    val plain = Homeserver.createRoom(aliceId, "Plain", false, false, listOf(bobId))
    // The unnamed direct room takes the other member's name, Bob, and with no messages its preview
    // is empty.
    assertHas(alice.summary(id), "name" to "Bob", "invited" to false, "encrypted" to true, "direct" to true, "unreadCount" to 0,
      "markedUnread" to false, "previewKind" to "none", "previewBody" to "", "previewOwn" to false)
    assertHas(alice.summary(plain), "name" to "Plain", "encrypted" to false)
  }

  @Test
  fun getDirectRoomsFindsJoinedEncryptedUnnamedTwoMemberRooms() {
    val direct = room("", direct = true)
    room("Named")
    val pending = room("", join = false)
    Homeserver.register("carol")
    alice.callBlocking("createRoom", "", listOf(bobId, "@carol:matrix.example"), true)
    Homeserver.createRoom(aliceId, null, false, true, listOf(bobId))
    // Collects the ids of the direct rooms found for userId.
    fun ModuleHost.direct(userId: String) = (callBlocking("getDirectRooms", userId) as List<Map<String, Any?>>).map { it["id"] }.toSet()
    // Alice's own membership must be joined; bob may still be invited.
    assertEquals(setOf(direct, pending), alice.direct(bobId))
    // The named room, the three-member room and the unencrypted server-made room are all excluded;
    // bob only has an invite to pending, so he gets just the joined room.
    assertEquals(setOf(direct), bob.direct(aliceId))
    // A bare name that is not a user id is rejected.
    assertEquals("Некорректный пользователь", failure { alice.callBlocking("getDirectRooms", "bob") }.message)
  }

  @Test
  fun loadRoomDetailsFollowsThePowerLevels() {
    val id = room()
    assertHas(alice.details(id), "name" to "Plans", "direct" to false, "encrypted" to true, "canInvite" to true, "canRename" to true)
    val seenByAlice = alice.members(id)
    // The creator has power 100, bob has 0; alice may kick bob but not herself.
    assertHas(seenByAlice[aliceId], "name" to "Alice", "membership" to "join", "powerLevel" to 100.0, "own" to true, "canKick" to false)
    assertHas(seenByAlice[bobId], "name" to "Bob", "powerLevel" to 0.0, "own" to false, "canKick" to true, "ignored" to false)
    bob.callBlocking("ignoreUser", aliceId)
    // At power 0 bob may still invite but not rename, and his member list shows alice as ignored.
    assertHas(bob.details(id), "canInvite" to true, "canRename" to false)
    assertHas(bob.members(id)[aliceId], "canKick" to false, "ignored" to true)
  }

  @Test
  fun inviteUserInvitesOnlyUsersOfThisServer() {
    val id = alice.callBlocking("createRoom", "Plans", emptyList<String>(), false) as String
    // A user on another server is reported as not found, while bob on this server receives the
    // invite.
    assertEquals("Пользователь не найден", failure { alice.callBlocking("inviteUser", id, "@bob:elsewhere.example") }.message)
    alice.callBlocking("inviteUser", id, bobId)
    assertHas(bob.summary(id), "invited" to true, "inviterId" to aliceId)
  }

  @Test
  fun kickUserRemovesTheMember() {
    val id = room()
    alice.callBlocking("kickUser", id, bobId)
    // After the kick, bob no longer lists the room and alice no longer lists bob.
    assertNull(bob.summary(id))
    assertNull(alice.members(id)[bobId])
  }

  @Test
  fun setRoomNameTakesOneTo120TrimmedCharacters() {
    val id = room()
    alice.callBlocking("setRoomName", id, "  Trip  ")
    assertHas(bob.summary(id), "name" to "Trip")
    // Names are trimmed and must be 1 to 120 characters; a blank name and 121 characters are
    // rejected, leaving Trip in place.
    listOf("   ", "x".repeat(121)).forEach {
      assertEquals("Название: от 1 до 120 символов", failure { alice.callBlocking("setRoomName", id, it) }.message)
    }
    assertHas(bob.details(id), "name" to "Trip")
  }

  @Test
  fun leaveRoomMayRunTwice() {
    val id = room()
    bob.callBlocking("leaveRoom", id)
    // Leaving a second time does not throw.
    bob.callBlocking("leaveRoom", id)
    assertNull(bob.summary(id))
    assertNull(alice.members(id)[bobId])
  }

  @Test
  fun ignoredUsersListsTheIgnoredWithTheirNames() {
    // Ignoring yourself is refused; the list pairs each ignored user id with its name and is empty
    // after unignoring.
    assertEquals("Нельзя заблокировать себя", failure { alice.callBlocking("ignoreUser", aliceId) }.message)
    alice.callBlocking("ignoreUser", bobId)
    assertEquals(listOf(mapOf("userId" to bobId, "name" to "Bob")), alice.callBlocking("ignoredUsers"))
    alice.callBlocking("unignoreUser", bobId)
    assertEquals(emptyList<Any>(), alice.callBlocking("ignoredUsers"))
  }
}
