package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.use

suspend fun A6MatrixModule.loadRoomSummaries(): List<Map<String, Any?>> = mutex.withLock {
    val client = sdk()
    val lifetime = this.lifetime
    val rooms = client.rooms().map { room ->
        room.use {
            val membership = room.membership()
            if (membership != Membership.JOINED && membership != Membership.INVITED) return@map null
            val info = room.roomInfo()
            try {
                val inviter = if (membership == Membership.INVITED) info.inviter else null
                mapOf(
                    "id" to room.id(),
                    "name" to (room.displayName() ?: "Чат"),
                    "invited" to (membership == Membership.INVITED),
                    "encrypted" to room.isEncrypted(),
                    "unreadCount" to info.numUnreadMessages.coerceAtMost(999_999UL).toInt(),
                    "markedUnread" to info.isMarkedUnread,
                    "lastTimestamp" to latestTimestamp(room).toDouble(),
                    *latestPreview(room).toList().toTypedArray(),
                    "inviterId" to (inviter?.userId ?: ""),
                    "inviterName" to (inviter?.displayName ?: ""),
                    "inviterIgnored" to (inviter?.isIgnored ?: false),
                    "direct" to info.isDirect,
                )
            } finally { info.destroy(); }
        }
    }.filterNotNull()
    if (sdk() != client || !lifetime.isCurrent()) error("Сессия завершена")
    rooms
}
