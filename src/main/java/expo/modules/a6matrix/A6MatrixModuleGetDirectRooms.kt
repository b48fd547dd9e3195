/*
 * Holding the module mutex, scans every room in the session and returns maps of room id and latest
 * timestamp for rooms that pass the filters.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MembershipState

// Joined, encrypted, unnamed rooms with exactly two members where the given user has joined or is invited.
internal suspend fun A6MatrixModule.getDirectRooms(userId: String): List<Map<String, Any?>> = mutex.withLock {
    require(userId.startsWith("@") && userId.length <= 255) { "Некорректный пользователь" }
    val session = sdk()
    // Captured before the scan so the final check can detect a session change or logout during it.
    val lifetime = this.lifetime
    buildList {
        session.rooms().forEach { item ->
            try {
                if (item.membership() != Membership.JOINED || !item.isEncrypted()) return@forEach
                if (!item.rawName().isNullOrBlank()) return@forEach
                // For example, one joined plus one invited member gives 2 and passes, while three
                // joined members skip the room.
                if (item.joinedMembersCount() + item.invitedMembersCount() != 2uL) return@forEach
                val member = try {
                    item.member(userId)
                } catch (e: Exception) {
                    return@forEach
                }
                if (member.membership !is MembershipState.Join && member.membership !is MembershipState.Invite) return@forEach
                add(mapOf("id" to item.id(), "lastTimestamp" to latestTimestamp(item).toDouble()))
            } finally {
                // Each room handle is released in finally, whether the room was added, skipped or
                // threw.
                runCatching { item.destroy() }
            }
        }
        check(client === session && !authFailed && lifetime.isCurrent()) { "Сессия завершена" }
    }
}
