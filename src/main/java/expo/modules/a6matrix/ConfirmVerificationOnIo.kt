/*
 * Confirms a verification on the IO pool; args[0] holds its id and must be a non-null String.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun confirmVerificationOnIo(
  module: A6MatrixModule,
  args: Array<Any?>,
): Unit {
      val id = (args[0] as String)
      return withContext(Dispatchers.IO) {
          module.confirmVerification(id)
        }
    }
