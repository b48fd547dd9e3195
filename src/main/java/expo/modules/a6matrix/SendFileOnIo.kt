package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class SendFileOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(
		roomId: String,
		uri: String,
		name: String,
		mime: String,
		msgtype: String
	) {
		// All five parameters are Strings, so reordering cannot cause a compile error. Keep this
		// call in step with sendFileAttachment's parameter order.
		withContext(Dispatchers.IO) {
			// The third argument is handed on last.
			module.sendFileAttachment(
				roomId,
				uri,
				mime,
				msgtype,
				name)
		}
	}
}
