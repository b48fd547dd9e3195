/*
 * Sends a plain-text reply to an event under the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.sendReply(roomId: String, text: String, eventId: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        val content = plainText(text)
        // Fails with IllegalStateException when the target event disallows replies.
        check(actionEvent(roomId, eventId).canBeRepliedTo) {
            "На это сообщение нельзя ответить"
        }
        timeline!!.sendReply(content, eventId)
    }
}
