// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): a room as one account sees it.
package org.matrix.rustcomponents.sdk

import standin.homeserver.Device
import standin.homeserver.Homeserver
import standin.homeserver.Member
import standin.homeserver.RoomState
import standin.homeserver.invite
import standin.homeserver.join
import standin.homeserver.kick
import standin.homeserver.leave
import standin.homeserver.markUnread
import standin.homeserver.room
import standin.homeserver.send
import standin.homeserver.redact
import standin.homeserver.setName
import standin.homeserver.typing
import standin.homeserver.unread

/** The room's name, or else the other members' names, as [userId] sees it. Call under the homeserver lock. */
internal fun RoomState.displayNameFor(userId: String): String? =
  name ?: members.values.filter { it.userId != userId && it.membership in setOf("join", "invite") }
    .joinToString(", ") { Homeserver.accounts[it.userId]?.displayName ?: it.userId }.takeIf { it.isNotEmpty() }

class Room internal constructor(private val client: Client, private val roomId: String) {
  private fun <T> state(block: (RoomState, Device) -> T): T = client.server { d -> block(Homeserver.room(roomId), d) }

  private fun member(room: RoomState, member: Member, ignored: Set<String>): RoomMember? {
    val membership = when (member.membership) {
      "join" -> MembershipState.Join
      "invite" -> MembershipState.Invite
      else -> return null
    }
    return RoomMember(member.userId, Homeserver.accounts[member.userId]?.displayName, membership, PowerLevel.Value(member.powerLevel), member.userId in ignored)
  }

  private fun ignored(d: Device): Set<String> = Homeserver.accounts[d.userId]?.ignoredUsers?.toSet().orEmpty()

  fun id(): String = roomId

  fun isEncrypted(): Boolean = state { r, _ -> r.encrypted }

  fun membership(): Membership = state { r, d ->
    when (r.members[d.userId]?.membership) {
      "join" -> Membership.JOINED
      "invite" -> Membership.INVITED
      "ban" -> Membership.BANNED
      else -> Membership.LEFT
    }
  }

  fun rawName(): String? = state { r, _ -> r.name }

  /** The room's name, or else the other members' names. */
  fun displayName(): String? = state { r, d -> r.displayNameFor(d.userId) }

  fun joinedMembersCount(): ULong = state { r, _ -> r.members.values.count { it.membership == "join" }.toULong() }

  fun invitedMembersCount(): ULong = state { r, _ -> r.members.values.count { it.membership == "invite" }.toULong() }

  fun member(userId: String): RoomMember = state { r, d ->
    r.members[userId]?.let { member(r, it, ignored(d)) } ?: throw ClientException("$userId is not a member of $roomId")
  }

  fun memberDisplayName(userId: String): String? = state { r, _ ->
    if (r.members[userId] == null) throw ClientException("$userId is not a member of $roomId")
    Homeserver.accounts[userId]?.displayName
  }

  fun members(): RoomMembersIterator = state { r, d -> RoomMembersIterator(r.members.values.mapNotNull { member(r, it, ignored(d)) }) }

  fun roomInfo(): RoomInfo = state { r, d ->
    val own = r.members[d.userId]
    val inviter = own?.takeIf { it.membership == "invite" }?.invitedBy?.let { by ->
      val m = r.members[by]
      RoomMember(by, Homeserver.accounts[by]?.displayName, if (m?.membership == "join") MembershipState.Join else MembershipState.Invite,
        PowerLevel.Value(m?.powerLevel ?: 0), by in ignored(d))
    }
    RoomInfo(inviter, r.direct, r.unread(d.userId).toULong(), r.markedUnread[d.userId] == true)
  }

  fun getPowerLevels(): RoomPowerLevels = state { r, d ->
    val users = r.members.values.filter { it.powerLevel != 0L }.associate { it.userId to it.powerLevel }
    RoomPowerLevels(users, r.members[d.userId]?.powerLevel ?: 0, r.invitePower, r.kickPower, r.statePower)
  }

  fun latestEvent(): LatestEventValue = state { r, d ->
    val own = r.members[d.userId]
    if (own?.membership == "invite") {
      val invite = r.events.lastOrNull { it.type == "m.room.member" && it.stateKey == d.userId }
      return@state LatestEventValue.RemoteInvite((invite?.ts ?: 0).toULong())
    }
    r.events.asReversed().firstNotNullOfOrNull { e ->
      EventJson.content(r, e)?.takeIf { (it as? TimelineItemContent.MsgLike)?.content?.kind !is MsgLikeKind.Other }
        ?.let { LatestEventValue.Remote(e.ts.toULong(), e.sender == d.userId, it) }
    } ?: LatestEventValue.None
  }

  fun join() = client.server { Homeserver.join(roomId, it.userId) }

  fun leave() = client.server { Homeserver.leave(roomId, it.userId) }

  fun inviteUserById(userId: String) = client.server { Homeserver.invite(roomId, it.userId, userId) }

  fun kickUser(userId: String, reason: String?) = client.server { Homeserver.kick(roomId, it.userId, userId, reason) }

  fun setName(name: String) = client.server { Homeserver.setName(roomId, it.userId, name) }

  fun setUnreadFlag(newValue: Boolean) = client.server { Homeserver.markUnread(roomId, it.userId, newValue) }

  fun typingNotice(isTyping: Boolean) = client.server { Homeserver.typing(roomId, it.userId, isTyping) }

  /** Sends a custom event at once (not through the send queue) and answers its event id. */
  fun sendRaw(eventType: String, content: String): String = client.server { Homeserver.send(roomId, it, eventType, content, null) }

  fun redact(eventId: String, reason: String?) {
    client.server { Homeserver.redact(roomId, it, eventId, reason, null) }
  }

  fun timeline(): Timeline {
    client.checkAlive()
    return Timeline(client, roomId)
  }

  /** Calls [listener] from the sync loop whenever the room's typing users change. */
  fun subscribeToTypingNotifications(listener: TypingNotificationsListener): TaskHandle {
    var last = state { r, _ -> r.typing.toList() }
    val pass = {
      val now = runCatching { state { r, _ -> r.typing.toList() } }.getOrNull()
      if (now != null && now != last) {
        last = now
        listener.call(now)
      }
    }
    client.syncListeners += pass
    return TaskHandle { client.syncListeners -= pass }
  }

  fun destroy() {}
}
