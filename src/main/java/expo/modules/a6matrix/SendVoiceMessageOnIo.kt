/*
 * Sends a voice message on the IO pool, passing room id, uri and waveform in their given order.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendVoiceMessageOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(roomId: String, uri: String, waveform: List<Double>) {
		withContext(Dispatchers.IO) {
			module.sendVoiceMessage(
				roomId,
				uri,
				waveform)
		}
	}
}
