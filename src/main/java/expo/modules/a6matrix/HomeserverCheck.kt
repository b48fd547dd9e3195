/*
 * Confirms the homeserver answers its client versions request with a non-empty list, using a
 * temporary client with an in-memory store that is closed afterwards.
 */
package expo.modules.a6matrix

import org.json.JSONObject
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.RequestConfig
import org.matrix.rustsdk.Android

internal suspend fun A6MatrixModule.checkHomeserver() {
  Android.initialize(context())
  val checker = ClientBuilder()
    .homeserverUrl("https://chat.example")
    .disableWellKnownLookup(true)
    .requestConfig(RequestConfig(0u, 15_000u, 4u, 15_000u, null))
    .inMemoryStore()
    .build()
  try {
    val body = checker.getUrl("https://chat.example/_matrix/client/versions")
    val versions = JSONObject(String(body, Charsets.UTF_8)).getJSONArray("versions")
    // An empty list fails here, and a missing key fails earlier.
    check(versions.length() > 0) { "Сервер переписки недоступен" }
  } finally {
    // In finally, so failed requests or parsing still release the client.
    checker.close()
  }
}
