/*
 * Sends plain text to a room that must be the active one, under the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun A6MatrixModule.sendRoomText(roomId: String, text: String) {
    mutex.withLock {
        verifiedRoom(roomId)
        require(activeRoom == roomId) { "Чат закрыт" }
        timeline!!.send(plainText(text))
    }
}
