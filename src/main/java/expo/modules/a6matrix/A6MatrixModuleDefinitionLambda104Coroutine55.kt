package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun a6MatrixModuleDefinitionLambda104Coroutine55(
  module: A6MatrixModule,
  os: Array<Any?>,
): Unit {
      // The argument is checked before the switch to the IO dispatcher.
      val s = (os[0] as String)
      return withContext(Dispatchers.IO) {
          module.ignoreUser(s)
        }
    }
