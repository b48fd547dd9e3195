// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): room values.
package org.matrix.rustcomponents.sdk

data class CreateRoomParameters(
  val name: String?,
  val isEncrypted: Boolean,
  val isDirect: Boolean,
  val visibility: RoomVisibility,
  val preset: RoomPreset,
  val invite: List<String>?,
)

sealed class MembershipState {
  object Join : MembershipState()

  object Invite : MembershipState()
}

sealed class PowerLevel {
  data class Value(val value: Long) : PowerLevel()
}

class RoomMember internal constructor(
  val userId: String,
  val displayName: String?,
  val membership: MembershipState,
  val powerLevel: PowerLevel,
  val isIgnored: Boolean,
)

class RoomInfo internal constructor(
  val inviter: RoomMember?,
  val isDirect: Boolean,
  val numUnreadMessages: ULong,
  val isMarkedUnread: Boolean,
) {
  fun destroy() {}
}

class RoomPowerLevels internal constructor(
  private val users: Map<String, Long>,
  private val own: Long,
  private val invite: Long,
  private val kick: Long,
  private val state: Long,
) {
  fun userPowerLevels(): Map<String, Long> = users

  fun canOwnUserKick(): Boolean = own >= kick

  fun canOwnUserInvite(): Boolean = own >= invite

  /**
   * The stateEvent argument is ignored, and one state level is checked for every event type; the
   * SDK checks the level required for that particular state event type.
   */
  fun canOwnUserSendState(stateEvent: uniffi.ruma_events.StateEventType): Boolean = own >= state

  fun close() {}
}

class RoomMembersIterator internal constructor(members: List<RoomMember>) {
  private val rest = ArrayDeque(members)

  fun nextChunk(chunkSize: UInt): List<RoomMember>? {
    if (rest.isEmpty()) return null
    return List(minOf(chunkSize.toInt(), rest.size)) { rest.removeFirst() }
  }

  fun close() {}
}

interface TypingNotificationsListener {
  fun call(typingUserIds: List<String>)
}

sealed class LatestEventValue {
  data class Remote(val timestamp: ULong, val isOwn: Boolean, val content: TimelineItemContent) : LatestEventValue()

  data class RemoteInvite(val timestamp: ULong) : LatestEventValue()

  data class Local(val timestamp: ULong, val content: TimelineItemContent) : LatestEventValue()

  object None : LatestEventValue()

  fun destroy() {}
}
