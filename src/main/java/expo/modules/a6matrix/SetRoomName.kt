/*
 * Renames a room under the module mutex, always destroying the room handle afterwards.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.setRoomName(name: String, roomId: String) = mutex.withLock {
    val trimmed = name.trim()
    // Length is checked after trimming, so "   " is rejected while " Chat " is saved as "Chat".
    require(trimmed.length in 1..120) { "Название: от 1 до 120 символов" }
    val room = sdk().getRoom(roomId) ?: throw IllegalArgumentException("Чат не найден")
    try {
        room.setName(trimmed)
    } finally { runCatching { room.destroy() } }
    Unit
}
