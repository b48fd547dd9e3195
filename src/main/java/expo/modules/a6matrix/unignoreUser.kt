/*
 * Un-ignores a user through the client returned by sdk(), while holding the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

/** Разблокировать пользователя. */
internal suspend fun A6MatrixModule.unignoreUser(userId: String) {
  mutex.withLock {
    val client = sdk()
    client.unignoreUser(userId)
  }
}
