/*
 * Sends or clears the typing notice for a room under the module mutex, only if that room passes
 * verifiedRoom and is the active chat.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.use

/**
 * Отправка индикатора «печатаю…» в активный чат.
 */
internal class TypingNoticeAction(
    private val module: A6MatrixModule,
    private val roomId: String,
    private val active: Boolean,
) {
    suspend operator fun invoke() = module.mutex.withLock {
        module.verifiedRoom(roomId)
        // Throws IllegalArgumentException when another chat is active.
        require(module.activeRoom == roomId)
        val room = module.sdk().getRoom(roomId) ?: throw IllegalArgumentException("Чат не найден")
        // `use` closes the room handle after sending.
        room.use {
            it.typingNotice(isTyping = active)
        }
    }
}
