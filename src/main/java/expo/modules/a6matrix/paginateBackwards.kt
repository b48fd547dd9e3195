package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

/** Пагинация истории ВВЕРХ (старые сообщения) для активной комнаты. */
internal suspend fun A6MatrixModule.paginateBackwards(roomId: String) {
  mutex.withLock {
    sdk()
    // Throws IllegalArgumentException unless roomId is the active room, so a stale roomId never
    // pages another room's timeline.
    require(activeRoom == roomId)
    timeline!!.paginateBackwards(30u)
  }
}
