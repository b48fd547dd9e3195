/*
 * Calls receiptClaim on the IO pool and returns its result unchanged to the caller, which suspends
 * meanwhile.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class ReceiptClaimOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? =
    withContext(Dispatchers.IO) { module.receiptClaim() }
}
