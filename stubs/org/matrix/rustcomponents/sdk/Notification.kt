// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): resolving a pushed event for a notification.
package org.matrix.rustcomponents.sdk

import org.json.JSONObject
import standin.homeserver.Homeserver
import standin.homeserver.room

sealed class NotificationProcessSetup {
  class SingleProcess(syncService: SyncService) : NotificationProcessSetup()

  object MultipleProcesses : NotificationProcessSetup()
}

class NotificationRoomInfo internal constructor(val displayName: String?, val isDm: Boolean, val isDirect: Boolean)

class NotificationSenderInfo internal constructor(val displayName: String?)

class NotificationItem internal constructor(val event: NotificationEvent, val senderInfo: NotificationSenderInfo, val roomInfo: NotificationRoomInfo)

sealed class NotificationEvent {
  /** A room event; null [event] for an invite of the own user. */
  class Timeline(val event: TimelineEvent?) : NotificationEvent()
}

class TimelineEvent internal constructor(private val type: String, private val content: String) {
  /** The event's content; throws for event types it does not know. */
  fun content(): TimelineEventContent {
    val json = JSONObject(content)
    // Only m.room.message and m.room.encrypted are read here, and any other type throws; the SDK
    // also returns the content of other message-like and state events.
    return when (type) {
      "m.room.message" -> TimelineEventContent.MessageLike(
        MessageLikeEventContent.RoomMessage(EventJson.messageType(json) ?: throw ClientException("malformed m.room.message")),
      )
      "m.room.encrypted" -> TimelineEventContent.MessageLike(MessageLikeEventContent.RoomEncrypted)
      else -> throw ClientException("unsupported event type $type")
    }
  }
}

sealed class TimelineEventContent {
  class MessageLike(val content: MessageLikeEventContent) : TimelineEventContent()
}

sealed class MessageLikeEventContent {
  object RoomEncrypted : MessageLikeEventContent()

  class RoomMessage(val messageType: MessageType) : MessageLikeEventContent()
}

sealed class NotificationStatus {
  class Event(val item: NotificationItem?) : NotificationStatus()

  object EventFilteredOut : NotificationStatus()

  object EventRedacted : NotificationStatus()
}

class NotificationClient internal constructor(private val client: Client) {
  fun getNotification(roomId: String, eventId: String): NotificationStatus = client.server { me ->
    val room = Homeserver.room(roomId)
    if (room.members[me.userId] == null) throw ClientException("M_FORBIDDEN: not a member of $roomId")
    val event = room.events.firstOrNull { it.eventId == eventId } ?: throw ClientException("M_NOT_FOUND: no event $eventId")
    if (event.redactedBy != null) return@server NotificationStatus.EventRedacted
    val account = Homeserver.accounts[me.userId]
    if (event.sender == me.userId || account?.ignoredUsers?.contains(event.sender) == true) return@server NotificationStatus.EventFilteredOut
    val invite = event.type == "m.room.member" && event.stateKey == me.userId &&
      JSONObject(event.content).optString("membership") == "invite"
    if (event.stateKey != null && !invite) return@server NotificationStatus.EventFilteredOut
    val joined = room.members.values.count { it.membership in setOf("join", "invite") }
    val roomInfo = NotificationRoomInfo(room.displayNameFor(me.userId), room.direct && joined <= 2, room.direct)
    val sender = NotificationSenderInfo(Homeserver.accounts[event.sender]?.displayName)
    val timelineEvent = if (invite) null else TimelineEvent(event.type, event.content)
    NotificationStatus.Event(NotificationItem(NotificationEvent.Timeline(timelineEvent), sender, roomInfo))
  }

  fun close() {}
}
