/*
 * Ignores a user on the IO pool, with the user id taken from args[0] as a String.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ignoreUserOnIo(
  module: A6MatrixModule,
  args: Array<Any?>,
): Unit {
      val userId = (args[0] as String)
      return withContext(Dispatchers.IO) {
          module.ignoreUser(userId)
        }
    }
