package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun A6MatrixModuleDefinitionLambda104InlinedCoroutine74(
  module: A6MatrixModule,
  tabId: String,
  owner: String,
  repo: String
) {
    // tabId goes first unchanged; the call finishes before this function resumes.
    withContext(Dispatchers.IO) {
        // the inner call takes the third argument before the second
        module.sendReply(tabId, repo, owner)
    }
}
