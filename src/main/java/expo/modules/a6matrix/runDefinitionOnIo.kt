package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the two-string definition body against [thiz] on `Dispatchers.IO`,
 * taking the first and second entries of [definition] as its arguments.
 */
private suspend fun runDefinitionOnIo(thiz: A6MatrixModule, definition: kotlin.Array<out Any?>): Any? = withContext(Dispatchers.IO) { A6MatrixFileDownload(thiz, definition[0] as kotlin.String, definition[1] as kotlin.String).run() }
