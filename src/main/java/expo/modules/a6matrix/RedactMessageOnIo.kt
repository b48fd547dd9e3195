/*
 * Redacts an event on the IO pool, passing room id and event id from args in received order.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RedactMessageOnIo (private val module: A6MatrixModule) {
    @Suppress(
        "UNCHECKED_CAST",
        "USELESS_CAST"
    )
    /**
     * Returns nothing once redactMessage completes.
     */
    suspend operator fun invoke(args: Array<Any?>) {
        val roomId = args[0] as String
        val eventId = args[1] as String
        withContext(Dispatchers.IO) { module.redactMessage(roomId, eventId) }
    }
}
