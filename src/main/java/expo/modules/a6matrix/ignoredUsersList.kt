/*
 * Returns ignored user IDs paired with display names, fetching one profile per ID while holding
 * the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

/** Список заблокированных пользователей с отображаемыми именами. */
internal suspend fun A6MatrixModule.ignoredUsersList(): List<Map<String, String>> =
  mutex.withLock {
    val client = sdk()
    client.ignoredUsers().map { id ->
      val name =
        try {
          client.getProfile(id).displayName
        } catch (_: Throwable) {
          // A failed profile lookup becomes an empty name instead of failing the whole list.
          null
        }
      mapOf("userId" to id, "name" to (name ?: ""))
    }
  }
