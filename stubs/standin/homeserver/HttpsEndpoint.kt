// Stand-in Matrix homeserver (in-memory): the few client-server URLs the module requests itself, over HTTPS on loopback port 443.
package standin.homeserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.concurrent.thread
import org.json.JSONArray
import org.json.JSONObject

internal object HttpsEndpoint {
  private const val PASSWORD = "standin"
  private var server: HttpsServer? = null

  /** Starts the server once; its threads are daemons, so they never keep the JVM alive. */
  @Synchronized
  fun start() {
    if (server != null) return
    var failure: Throwable? = null
    // Threads inherit the daemon flag of their creator, the server's dispatcher included.
    thread(isDaemon = true, name = "standin-homeserver-start") {
      try {
        server = create()
      } catch (e: Throwable) {
        failure = e
      }
    }.join()
    failure?.let { System.err.println("stand-in homeserver: HTTPS endpoint not started: $it") }
  }

  private fun keystore(): File {
    val configured = System.getProperty("javax.net.ssl.trustStore")?.let(::File)
    return configured?.takeIf { it.isFile && it.name == "homeserver.p12" } ?: File("stubs/homeserver.p12")
  }

  private fun create(): HttpsServer {
    val password = PASSWORD.toCharArray()
    val store = KeyStore.getInstance("PKCS12")
    keystore().inputStream().use { store.load(it, password) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keys.init(store, password)
    // The first TLS provider: under Robolectric that is Conscrypt, whose presence keeps the JDK's own
    // TLS engine from initialising.
    val tls = SSLContext.getInstance("TLS")
    tls.init(keys.keyManagers, null, null)
    val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0)
    server.httpsConfigurator = HttpsConfigurator(tls)
    server.executor = Executors.newCachedThreadPool { r -> Thread(r, "standin-homeserver").apply { isDaemon = true } }
    server.createContext("/") { exchange ->
      try {
        handle(exchange)
      } finally {
        exchange.close()
      }
    }
    server.start()
    return server
  }

  private fun handle(exchange: HttpExchange) {
    val parts = exchange.requestURI.rawPath.split('/').filter { it.isNotEmpty() }.map { URLDecoder.decode(it, Charsets.UTF_8) }
    val (status, body) = try {
      when {
        parts == listOf("_matrix", "client", "versions") && exchange.requestMethod == "GET" ->
          200 to JSONObject().put("versions", JSONArray(if (Homeserver.servesVersions) listOf("v1.1", "v1.11") else emptyList()))
            .put("unstable_features", JSONObject())
        parts == listOf("_matrix", "client", "v3", "keys", "query") && exchange.requestMethod == "POST" -> {
          val requester = Homeserver.read { Homeserver.authenticate(bearer(exchange)).userId }
          val request = JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
          // Only the user ids under device_keys are read; the device id list given for each user
          // is ignored, whereas a Matrix homeserver answers just the listed devices when that list
          // is not empty.
          val users = request.optJSONObject("device_keys")?.keys()?.asSequence()?.toList().orEmpty()
          200 to Homeserver.keysQuery(requester, users)
        }
        parts.size == 7 && parts.take(4) == listOf("_matrix", "client", "v3", "rooms") && parts[5] == "event" &&
          exchange.requestMethod == "GET" -> 200 to event(bearer(exchange), parts[4], parts[6])
        else -> error(404, "M_UNRECOGNIZED", "Unrecognized request")
      }
    } catch (e: MatrixError) {
      e.status to JSONObject().put("errcode", e.errcode).put("error", e.message)
    } catch (e: Exception) {
      400 to JSONObject().put("errcode", "M_BAD_JSON").put("error", e.toString())
    }
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }

  private fun error(status: Int, errcode: String, message: String): Nothing = throw MatrixError(errcode, message, status)

  private fun bearer(exchange: HttpExchange): String? =
    exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()

  private fun event(token: String?, roomId: String, eventId: String): JSONObject = Homeserver.read {
    val device = Homeserver.authenticate(token)
    val room = Homeserver.room(roomId)
    if (room.members[device.userId] == null) error(403, "M_FORBIDDEN", "not a member of $roomId")
    val event = room.events.firstOrNull { it.eventId == eventId } ?: error(404, "M_NOT_FOUND", "Event not found")
    val json = JSONObject().put("event_id", event.eventId).put("room_id", roomId).put("sender", event.sender)
      .put("origin_server_ts", event.ts)
    event.stateKey?.let { json.put("state_key", it) }
    when {
      // The redacted_because here holds only the redaction's event_id, whereas a Matrix homeserver
      // puts the whole redaction event there.
      event.redactedBy != null -> json.put("type", if (event.encrypted) "m.room.encrypted" else event.type).put("content", JSONObject())
        .put("unsigned", JSONObject().put("redacted_because", JSONObject().put("event_id", event.redactedBy)))
      // The ciphertext and session_id come from Homeserver.token rather than from the stored
      // event, whereas a Matrix homeserver returns the encrypted content the sender uploaded.
      event.encrypted -> json.put("type", "m.room.encrypted").put(
        "content",
        JSONObject().put("algorithm", "m.megolm.v1.aes-sha2").put("ciphertext", Homeserver.token(48))
          .put("device_id", event.senderDevice).put("session_id", Homeserver.token(32)),
      )
      else -> json.put("type", event.type).put("content", JSONObject(event.content))
    }
    json
  }
}
