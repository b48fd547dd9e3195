package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class A6MatrixModuleCoroutine9(private val module: A6MatrixModule) {

	suspend operator fun invoke() {
		// Whatever stopClientLocked returns is dropped, so callers only learn when it completes.
		withContext(Dispatchers.IO) {
			this@A6MatrixModuleCoroutine9.module.stopClientLocked()
		}
	}
}
