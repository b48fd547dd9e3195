// Stand-in Matrix homeserver (in-memory): rooms, membership, power levels, events, receipts, typing.
package standin.homeserver

import org.json.JSONObject

internal fun Homeserver.room(roomId: String): RoomState =
  rooms[roomId] ?: throw MatrixError("M_NOT_FOUND", "unknown room $roomId", 404)

private fun RoomState.joined(userId: String): Member =
  members[userId]?.takeIf { it.membership == "join" } ?: throw MatrixError("M_FORBIDDEN", "$userId is not in $roomId", 403)

private fun Homeserver.append(
  room: RoomState,
  sender: String,
  type: String,
  content: JSONObject,
  stateKey: String? = null,
  device: String? = null,
  txnId: String? = null,
): RoomEvent {
  val event = RoomEvent(
    "$" + token(18), room.roomId, type, sender, device, content.toString(), now(), stateKey, txnId,
    encrypted = room.encrypted && stateKey == null,
  )
  room.events += event
  return event
}

private fun Homeserver.memberEvent(room: RoomState, sender: String, target: String, membership: String, reason: String? = null) {
  val content = JSONObject().put("membership", membership)
  accounts[target]?.displayName?.let { content.put("displayname", it) }
  if (membership == "invite" && room.direct) content.put("is_direct", true)
  reason?.let { content.put("reason", it) }
  append(room, sender, "m.room.member", content, target)
}

private fun Homeserver.powerEvent(room: RoomState, sender: String) {
  val users = JSONObject()
  room.members.values.filter { it.powerLevel != 0L }.forEach { users.put(it.userId, it.powerLevel) }
  // Lacks keys such as ban, redact and users_default that a real server's default power levels
  // content includes.
  append(
    room, sender, "m.room.power_levels",
    JSONObject().put("users", users).put("invite", room.invitePower).put("kick", room.kickPower)
      .put("state_default", room.statePower).put("events_default", 0),
    "",
  )
}

/** Creates a private room with [creator] joined at power level 100 and [invite] invited. */
internal fun Homeserver.createRoom(creator: String, name: String?, encrypted: Boolean, direct: Boolean, invite: List<String>): String = write {
  invite.forEach { account(it) }
  val room = RoomState("!" + token(12) + ":" + Homeserver.DOMAIN, encrypted, direct)
  rooms[room.roomId] = room
  append(room, creator, "m.room.create", JSONObject().put("creator", creator), "")
  room.members[creator] = Member(creator, "join", 100, null)
  memberEvent(room, creator, creator, "join")
  powerEvent(room, creator)
  if (encrypted) append(room, creator, "m.room.encryption", JSONObject().put("algorithm", "m.megolm.v1.aes-sha2"), "")
  if (name != null) {
    room.name = name
    append(room, creator, "m.room.name", JSONObject().put("name", name), "")
  }
  invite.filter { it != creator }.forEach { inviteLocked(room, creator, it) }
  room.roomId
}

private fun Homeserver.inviteLocked(room: RoomState, by: String, target: String) {
  val me = room.joined(by)
  account(target)
  if (me.powerLevel < room.invitePower) throw MatrixError("M_FORBIDDEN", "no power to invite", 403)
  val member = room.members[target]
  when (member?.membership) {
    "join", "ban" -> throw MatrixError("M_FORBIDDEN", "$target is ${member.membership}", 403)
    else -> {}
  }
  room.members[target] = Member(target, "invite", member?.powerLevel ?: 0, by)
  memberEvent(room, by, target, "invite")
}

internal fun Homeserver.invite(roomId: String, by: String, target: String) = write { inviteLocked(room(roomId), by, target) }

internal fun Homeserver.join(roomId: String, userId: String) = write {
  val room = room(roomId)
  val member = room.members[userId]
  when (member?.membership) {
    "join" -> {}
    "invite" -> {
      member.membership = "join"
      memberEvent(room, userId, userId, "join")
    }
    else -> throw MatrixError("M_FORBIDDEN", "$userId is not invited to $roomId", 403)
  }
}

internal fun Homeserver.leave(roomId: String, userId: String) = write {
  val room = room(roomId)
  val member = room.members[userId]
  if (member == null || member.membership !in setOf("join", "invite")) throw MatrixError("M_FORBIDDEN", "$userId is not in $roomId", 403)
  member.membership = "leave"
  room.typing -= userId
  memberEvent(room, userId, userId, "leave")
}

internal fun Homeserver.kick(roomId: String, by: String, target: String, reason: String?) = write {
  val room = room(roomId)
  val me = room.joined(by)
  val member = room.members[target]
  if (member == null || member.membership !in setOf("join", "invite")) throw MatrixError("M_FORBIDDEN", "$target is not in $roomId", 403)
  if (me.powerLevel < room.kickPower || member.powerLevel >= me.powerLevel) throw MatrixError("M_FORBIDDEN", "no power to kick $target", 403)
  member.membership = "leave"
  room.typing -= target
  memberEvent(room, by, target, "leave", reason)
}

internal fun Homeserver.setName(roomId: String, by: String, name: String) = write {
  val room = room(roomId)
  if (room.joined(by).powerLevel < room.statePower) throw MatrixError("M_FORBIDDEN", "no power to rename", 403)
  room.name = name
  append(room, by, "m.room.name", JSONObject().put("name", name), "")
}

/** Sends a room event (one transaction id gives one event, as on a real server) and answers its id. */
internal fun Homeserver.send(roomId: String, device: Device, type: String, content: String, txnId: String?): String = write {
  val room = room(roomId)
  room.joined(device.userId)
  // Replays are matched by sender user within this room, whereas a real homeserver scopes
  // transaction ids to the access token, so here two devices of one user that reuse an id get the
  // same event back.
  room.events.firstOrNull { txnId != null && it.txnId == txnId && it.sender == device.userId }?.let { return@write it.eventId }
  if (refuseSends) throw MatrixError("M_UNKNOWN", "the homeserver refuses sends", 503)
  room.typing -= device.userId
  append(room, device.userId, type, JSONObject(content), device = device.deviceId, txnId = txnId).eventId
}

/** Redacts [eventId]: its own sender, or a member with the state power level, may. */
internal fun Homeserver.redact(roomId: String, device: Device, eventId: String, reason: String?, txnId: String?): String = write {
  val room = room(roomId)
  val me = room.joined(device.userId)
  val target = room.events.firstOrNull { it.eventId == eventId } ?: throw MatrixError("M_NOT_FOUND", "unknown event", 404)
  room.events.firstOrNull { txnId != null && it.txnId == txnId && it.sender == device.userId }?.let { return@write it.eventId }
  // Redacting another sender's event is gated by statePower here, whereas real power levels carry
  // a separate redact level for this.
  if (target.sender != device.userId && me.powerLevel < room.statePower) throw MatrixError("M_FORBIDDEN", "no power to redact", 403)
  if (refuseSends) throw MatrixError("M_UNKNOWN", "the homeserver refuses sends", 503)
  val content = JSONObject().put("redacts", eventId)
  reason?.let { content.put("reason", it) }
  val redaction = append(room, device.userId, "m.room.redaction", content, device = device.deviceId, txnId = txnId)
  // Only marks the target as redacted and keeps its content, while a real server strips a redacted
  // event's content.
  target.redactedBy = redaction.eventId
  redaction.eventId
}

internal fun Homeserver.receipt(roomId: String, userId: String, eventId: String) = write {
  val room = room(roomId)
  room.joined(userId)
  if (room.events.none { it.eventId == eventId }) throw MatrixError("M_NOT_FOUND", "unknown event", 404)
  room.receipts[userId] = eventId
}

internal fun Homeserver.markUnread(roomId: String, userId: String, unread: Boolean) = write {
  room(roomId).markedUnread[userId] = unread
}

internal fun Homeserver.typing(roomId: String, userId: String, typing: Boolean) = write {
  val room = room(roomId)
  room.joined(userId)
  // No timeout: a user stays typing until typing(false), send, leave or kick clears it, unlike
  // real typing notices, which expire.
  if (typing) room.typing += userId else room.typing -= userId
}

/** Messages (not edits) from others after the user's read receipt or own last event. Call under the lock. */
internal fun RoomState.unread(userId: String): Int {
  val read = receipts[userId]?.let { id -> events.indexOfFirst { it.eventId == id } } ?: -1
  val own = events.indexOfLast { it.sender == userId }
  return events.drop(maxOf(read, own) + 1).count {
    it.type == "m.room.message" && it.sender != userId && it.redactedBy == null &&
      JSONObject(it.content).optJSONObject("m.relates_to")?.optString("rel_type") != "m.replace"
  }
}

internal fun Homeserver.ignore(userId: String, target: String, ignored: Boolean) = write {
  val account = account(userId)
  if (ignored) account.ignoredUsers += target else account.ignoredUsers -= target
}

/** Stores uploaded bytes and answers their mxc:// uri. */
internal fun Homeserver.upload(bytes: ByteArray): String = write {
  val uri = "mxc://${Homeserver.DOMAIN}/" + token(16)
  // No size limit and no content type are kept, unlike a real media repository.
  media[uri] = bytes.copyOf()
  uri
}
