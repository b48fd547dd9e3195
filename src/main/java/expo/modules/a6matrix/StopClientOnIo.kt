package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class StopClientOnIo(private val module: A6MatrixModule) {

	suspend operator fun invoke() {
		// Whatever stopClientLocked returns is dropped, so callers only learn when it completes.
		withContext(Dispatchers.IO) {
			module.stopClientLocked()
		}
	}
}
