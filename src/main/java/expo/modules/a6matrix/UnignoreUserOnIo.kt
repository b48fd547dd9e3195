package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun unignoreUserOnIo(
  module: A6MatrixModule,
  args: Array<Any?>,
): Unit {
      // The cast throws if args is empty or its first element is null.
      val userId = (args[0] as String)
      return withContext(Dispatchers.IO) {
          module.unignoreUser(userId)
        }
    }
