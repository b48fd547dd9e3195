/*
 * Ignores a user through the client returned by sdk(), while holding the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

/** Заблокировать пользователя. */
internal suspend fun A6MatrixModule.ignoreUser(userId: String) {
  mutex.withLock {
    val client = sdk()
    // The signed-in user's own ID throws IllegalArgumentException, and the client is never called.
    require(userId != client.userId()) { "Нельзя заблокировать себя" }
    client.ignoreUser(userId)
  }
}
