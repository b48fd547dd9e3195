package expo.modules.a6matrix

import expo.modules.kotlin.ModuleHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.homeserver.Homeserver

/**
 * The example host (`mvn -B -Pexample test`): creates the module as Expo does, hands it the app
 * context and calls functions by their JavaScript names for an account on the stand-in homeserver,
 * printing each result and the events JavaScript receives.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun run() {
    val host = ModuleHost(A6MatrixModule(), RuntimeEnvironment.getApplication())
    val session = Homeserver.register("alice", "Alice")
    fun call(name: String, vararg args: Any?) {
      val result = runCatching { host.callBlocking(name, *args) }
      val shown = result.fold({ if (it == Unit) "ok" else it }, { "error: ${it.message}" })
      println("$name(${args.joinToString()}) -> $shown")
    }
    call("checkServer")
    call("startClient", session)
    call("verificationStatus")
    val expiresAt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + 600_000))
    call("restoreWithGrant", mapOf("deviceId" to session["deviceId"], "state" to "active", "expiresAt" to expiresAt, "claimId" to "example"))
    call("receiptClaim")
    call("completeRecovery", "example")
    call("verificationStatus")
    val roomId = host.callBlocking("createRoom", "Example", emptyList<String>(), false) as String
    println("createRoom(Example, [], false) -> $roomId")
    call("selectRoom", roomId)
    call("sendText", roomId, "Hello from the example")
    call("loadRoomSummaries")
    call("stopClient")
    host.events.forEach { (name, body) -> println("event $name $body") }
  }
}
