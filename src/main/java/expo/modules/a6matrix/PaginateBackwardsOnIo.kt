/*
 * Runs paginateBackwards for the room id in args[0] on the IO pool; its result is dropped, so
 * callers only learn completion or failure.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PaginateBackwardsOnIo (private val module: A6MatrixModule) {
    @Suppress(
        "UNCHECKED_CAST",
        "USELESS_CAST"
    )
    suspend operator fun invoke(args: Array<Any?>) {
        val roomId = args[0] as String
        withContext(Dispatchers.IO) { module.paginateBackwards(roomId) }
    }
}
