package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendTextOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(roomId: String, text: String) {
		// The caller suspends until sendRoomText finishes on IO, and its exceptions reach the
		// caller.
		withContext(Dispatchers.IO) {
			module.sendRoomText(roomId, text)
		}
	}
}
