package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun A6MatrixModuleDefinitionLambda104InlinedCoroutine70(
  module: A6MatrixModule,
  tabId: String,
  owner: String,
  repo: String
) {
    // Runs on Dispatchers.IO; any exception from the call reaches the suspended caller.
    withContext(Dispatchers.IO) {
        // the inner call takes the third argument before the second
        module.editMessage(tabId, repo, owner)
    }
}
