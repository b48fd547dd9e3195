package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun a6MatrixModuleDefinitionLambda104Coroutine57(
  module: A6MatrixModule,
  os: Array<Any?>,
): Unit {
      // The cast throws if os is empty or its first element is null.
      val s = (os[0] as String)
      return withContext(Dispatchers.IO) {
          module.unignoreUser(s)
        }
    }
