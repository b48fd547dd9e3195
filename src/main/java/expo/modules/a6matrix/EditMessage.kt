/*
 * Edits a timeline message while holding the module mutex. Only items the timeline marks editable
 * that hold a text message are accepted, and the replacement content comes from plainText.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.EditedContent
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.TimelineItemContent

internal suspend fun A6MatrixModule.editMessage(roomId: String, text: String, eventId: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        val relation = plainText(text)
        val item = actionEvent(roomId, eventId, true)
        // Each as? cast gives null for other content kinds, so anything that is not a message
        // fails the check below.
        val message = (item.content as? TimelineItemContent.MsgLike)?.content?.kind as? MsgLikeKind.Message
        check(
            item.isEditable &&
                message?.content?.msgType is MessageType.Text,
        ) { "Это сообщение нельзя изменить" }

        timeline!!.edit(
            item.eventOrTransactionId,
            EditedContent.RoomMessage(content = relation),
        )
    }
}
