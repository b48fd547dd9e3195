package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

/** Если roomId — активная комната, закрывает её. */
internal suspend fun A6MatrixModule.closeRoomIfActive(roomId: String) {
  mutex.withLock {
    sdk()
    // A roomId other than the active room leaves everything untouched.
    if (activeRoom == roomId) closeActiveRoom()
  }
}
