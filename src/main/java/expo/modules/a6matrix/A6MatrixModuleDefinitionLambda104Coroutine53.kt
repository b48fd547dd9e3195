package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun a6MatrixModuleDefinitionLambda104Coroutine53(
  module: A6MatrixModule,
  os: Array<Any?>,
): Unit {
      // A missing or non-String first element throws before any IO work starts.
      val s = (os[0] as String)
      return withContext(Dispatchers.IO) {
          module.confirmVerification(s)
        }
    }
