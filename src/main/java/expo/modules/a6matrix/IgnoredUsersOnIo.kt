/*
 * Fetches ignoredUsersList on the IO pool and returns it, typed as that method's result.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ignoredUsersOnIo(module: A6MatrixModule) =
    withContext(Dispatchers.IO) {
    return@withContext module.ignoredUsersList()
}
