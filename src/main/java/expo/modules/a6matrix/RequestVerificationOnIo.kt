/*
 * Runs checkAndRequestVerification on the IO pool and returns Unit once it completes, with no room
 * or user id needed.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public class RequestVerificationOnIo(
  private val module: A6MatrixModule,
) : suspend (CoroutineScope, Array<Any?>) -> Any? {
  override suspend fun invoke(scope: CoroutineScope, args: Array<Any?>): Any? {
    withContext(Dispatchers.IO) { module.checkAndRequestVerification() }
    return Unit
  }
}
