package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun a6MatrixModuleDefinitionLambda104Coroutine51(
  module: A6MatrixModule,
  os: Array<Any?>,
): Unit {
      // The cast runs before the IO switch, so a null or non-String argument throws on the calling
      // thread.
      val s = (os[0] as String)
      return withContext(Dispatchers.IO) {
          module.acceptVerification(s)
        }
    }
