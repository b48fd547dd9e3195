package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun markRoomReadOnIo(
  module: A6MatrixModule,
  args: Array<Any?>,
): Unit {
      val roomId = (args[0] as String)
      // args needs at least two String elements; both are cast before dispatch.
      val itemId = (args[1] as String)
      return withContext(Dispatchers.IO) {
          module.markRoomRead(roomId, itemId)
        }
    }
