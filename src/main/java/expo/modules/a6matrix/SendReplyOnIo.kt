package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendReplyOnIo(
  module: A6MatrixModule,
  roomId: String,
  eventId: String,
  text: String
) {
    // roomId goes first unchanged; the call finishes before this function resumes.
    withContext(Dispatchers.IO) {
        // the inner call takes the third argument before the second
        module.sendReply(roomId, text, eventId)
    }
}
