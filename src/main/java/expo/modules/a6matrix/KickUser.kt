/*
 * Kicks a member with no reason under the module mutex; the room handle is destroyed even if the
 * kick throws.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

// Удалить участника.
internal suspend fun A6MatrixModule.kickUser(roomId: String, userId: String) = mutex.withLock {
    val room = sdk().getRoom(roomId) ?: throw IllegalArgumentException("Чат не найден")
    try {
        room.kickUser(userId, null)
    } finally { runCatching { room.destroy() } }
}
