package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun A6MatrixModuleDefinitionLambda104InlinedCoroutine63(
  module: A6MatrixModule,
  owner: String,
  repo: String
) {
    // Moves the blocking call onto the IO pool; callers suspend until it finishes.
    withContext(Dispatchers.IO) {
        module.retryEventSend(owner, repo)
    }
}
