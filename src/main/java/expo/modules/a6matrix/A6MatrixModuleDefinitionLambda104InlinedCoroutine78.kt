package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun A6MatrixModuleDefinitionLambda104InlinedCoroutine78(
  module: A6MatrixModule,
  tabId: String,
  owner: String,
  repo: String
) {
    // Runs off the caller's thread on IO; the inner result is dropped here.
    withContext(Dispatchers.IO) {
        // the inner call takes the third argument before the second
        module.retrySendAction(tabId, repo, owner)
    }
}
