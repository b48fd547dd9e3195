package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the two-string download body against [module] on `Dispatchers.IO`,
 * taking the first and second entries of [args] as its arguments.
 */
private suspend fun downloadFileOnIo(module: A6MatrixModule, args: Array<out Any?>): Any? = withContext(Dispatchers.IO) { A6MatrixFileDownload(module, args[0] as String, args[1] as String).run() }
