package expo.modules.a6matrix

import android.app.Application
import expo.modules.kotlin.ModuleHost
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.homeserver.Homeserver

/** Drives modules the way JavaScript does: through the Expo stand-in, against the stand-in homeserver. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  protected val context: Application get() = RuntimeEnvironment.getApplication()
  private val hosts = mutableListOf<ModuleHost>()

  @Before
  fun freshHomeserver() = Homeserver.reset()

  @After
  fun stopClients() {
    hosts.forEach { runCatching { it.callBlocking("stopClient") } }
    PushStore.foreground = false
  }

  protected fun host(): ModuleHost = ModuleHost(A6MatrixModule(), context).also { hosts += it }

  /** A module whose client runs for [session]. */
  protected fun started(session: Map<String, String>): ModuleHost =
    host().also { it.callBlocking("startClient", session) }

  protected val ModuleHost.matrix get() = module as A6MatrixModule

  /** A grant for first key creation on [session]'s device, valid for an hour. */
  protected fun grant(session: Map<String, String>, claimId: String = "claim-1", expiresIn: Long = 3_600_000L) = mapOf(
    "deviceId" to session.getValue("deviceId"),
    "state" to "active",
    "expiresAt" to SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
      .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(System.currentTimeMillis() + expiresIn)),
    "claimId" to claimId,
  )

  /** A new account whose device is trusted through the module's first key creation. */
  protected fun trusted(localpart: String, displayName: String = localpart.replaceFirstChar(Char::uppercase)): ModuleHost {
    val session = Homeserver.register(localpart, displayName)
    return started(session).also {
      it.callBlocking("restoreWithGrant", grant(session))
      it.callBlocking("completeRecovery", "claim-1")
    }
  }

  /** Waits up to [seconds] of real time for [condition]. */
  protected fun eventually(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (!condition()) {
      check(System.currentTimeMillis() < end) { "condition not met within ${seconds}s" }
      Thread.sleep(20)
    }
  }

  protected fun failure(block: () -> Unit): Throwable =
    runCatching(block).exceptionOrNull() ?: throw AssertionError("expected a failure")
}
