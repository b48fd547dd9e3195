package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun editMessageOnIo(
  module: A6MatrixModule,
  roomId: String,
  eventId: String,
  text: String
) {
    // Runs on Dispatchers.IO; any exception from the call reaches the suspended caller.
    withContext(Dispatchers.IO) {
        // the inner call takes the third argument before the second
        module.editMessage(roomId, text, eventId)
    }
}
