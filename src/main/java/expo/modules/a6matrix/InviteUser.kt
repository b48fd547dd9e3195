/*
 * Invites a user into a room under the module mutex, always destroying the room handle afterwards,
 * even if the invite fails.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

// Пригласить по @userId.
internal suspend fun A6MatrixModule.inviteUser(userId: String, roomId: String) = mutex.withLock {
    // Only lowercase IDs on this one server pass, so @Bob:matrix.example is rejected.
    require(Regex("^@[a-z0-9._=/-]+:matrix\\.example\$").matches(userId)) { "Пользователь не найден" }
    val room = sdk().getRoom(roomId) ?: throw IllegalArgumentException("Чат не найден")
    try {
        room.inviteUserById(userId)
    } finally { runCatching { room.destroy() } }
}
