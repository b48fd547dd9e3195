/*
 * Runs retryEventSend on the IO pool with the room and id unchanged, suspending until done.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun retryEventSendOnIo(
  module: A6MatrixModule,
  roomId: String,
  id: String
) {
    withContext(Dispatchers.IO) {
        module.retryEventSend(roomId, id)
    }
}
