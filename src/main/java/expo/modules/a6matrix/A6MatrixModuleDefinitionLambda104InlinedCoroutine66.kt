package expo.modules.a6matrix

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun A6MatrixModuleDefinitionLambda104InlinedCoroutine66(
  module: A6MatrixModule,
  owner: String,
  repo: String
) {
    // The inner result is dropped; this function always completes with Unit.
    withContext(Dispatchers.IO) {
        module.abortFailedSend(owner, repo)
    }
}
