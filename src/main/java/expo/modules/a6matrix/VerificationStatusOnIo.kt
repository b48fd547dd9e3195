/*
 * Returns verificationStatus's result, computed on the IO pool while the caller suspends.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun verificationStatusOnIo(
  module: A6MatrixModule,
): Any? = withContext(Dispatchers.IO) {
      module.verificationStatus()
    }
