package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun a6MatrixModuleDefinitionLambda104Coroutine60(
  module: A6MatrixModule,
  os: Array<Any?>,
): Unit {
      val s = (os[0] as String)
      // os needs at least two String elements; both are cast before dispatch.
      val s1 = (os[1] as String)
      return withContext(Dispatchers.IO) {
          module.markRoomRead(s, s1)
        }
    }
