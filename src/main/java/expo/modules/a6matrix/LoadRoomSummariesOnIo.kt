package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class LoadRoomSummariesOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke(): Any? {
		// The caller suspends while loadRoomSummaries runs on the IO pool, and its result is
		// returned.
		return withContext(Dispatchers.IO) {
			module.loadRoomSummaries()
		}
	}
}
