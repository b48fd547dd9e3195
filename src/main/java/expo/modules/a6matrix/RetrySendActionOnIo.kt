package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retrySendActionOnIo(
  module: A6MatrixModule,
  roomId: String,
  eventId: String,
  target: String
) {
    // Runs off the caller's thread on IO; the inner result is dropped here.
    withContext(Dispatchers.IO) {
        // the inner call takes the third argument before the second
        module.retrySendAction(roomId, target, eventId)
    }
}
