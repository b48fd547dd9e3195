/*
 * Runs abortFailedSend on the IO pool; the caller suspends until it returns or throws.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun abortFailedSendOnIo(
  module: A6MatrixModule,
  roomId: String,
  id: String
) {
    withContext(Dispatchers.IO) {
        module.abortFailedSend(roomId, id)
    }
}
