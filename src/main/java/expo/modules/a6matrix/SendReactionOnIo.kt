package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendReactionOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(roomId: String, eventId: String, key: String) {
		// The arguments keep their order, and the caller suspends until sendReaction
		// finishes.
		withContext(Dispatchers.IO) {
			module.sendReaction(roomId, eventId, key)
		}
	}
}
