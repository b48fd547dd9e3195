/*
 * Accepts a verification by id on the IO pool; the id is args[0], which must be a String.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun acceptVerificationOnIo(
  module: A6MatrixModule,
  args: Array<Any?>,
): Unit {
      val id = (args[0] as String)
      return withContext(Dispatchers.IO) {
          module.acceptVerification(id)
        }
    }
