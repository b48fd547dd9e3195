package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class A6MatrixModuleCoroutine85(private val module: A6MatrixModule) {

	suspend operator fun invoke(first: String, second: String, third: String) {
		// The arguments keep their order, and the caller suspends until sendReaction
		// finishes.
		withContext(Dispatchers.IO) {
			this@A6MatrixModuleCoroutine85.module.sendReaction(first, second, third)
		}
	}
}
