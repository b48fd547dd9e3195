package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendTextOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(first: String, second: String) {
		// The caller suspends until sendRoomText finishes on IO, and its exceptions reach the
		// caller.
		withContext(Dispatchers.IO) {
			module.sendRoomText(first, second)
		}
	}
}
