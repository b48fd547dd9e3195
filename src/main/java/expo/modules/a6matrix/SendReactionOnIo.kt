package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendReactionOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(first: String, second: String, third: String) {
		// The arguments keep their order, and the caller suspends until sendReaction
		// finishes.
		withContext(Dispatchers.IO) {
			module.sendReaction(first, second, third)
		}
	}
}
