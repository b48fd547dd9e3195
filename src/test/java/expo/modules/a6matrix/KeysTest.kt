/*
 * Exercises the module's key lifecycle through ModuleHost calls against Homeserver accounts.
 * restoreWithGrant creates keys, puts the account in PENDING_BOOTSTRAP and stores a receipt claim.
 * completeRecovery with that claim id then moves the account to VERIFIED and turns on its send
 * queues. The pending and keyless helpers build the two starting states the tests share: key
 * creation done and awaiting completion, or a continued grant that the server refused. Later tests
 * cover second-device recovery, encryption status flags, IdentityCheck, and logoutAndWipe, which
 * either wipes the device store or keeps it when a claim or key is protected.
 */
package expo.modules.a6matrix

import android.app.Notification
import android.app.NotificationManager
import expo.modules.kotlin.ModuleHost
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import standin.homeserver.Homeserver
import standin.homeserver.allowIdentityReplacement

class KeysTest : HostTest() {
  /**
   * Expected failure whenever another grant arrives while an earlier key creation is still
   * unfinished; several tests compare against it.
   */
  private val unfinished = "Предыдущая настройка не завершена. Сохранённое состояние нельзя заменить новыми ключами."

  private fun ModuleHost.status() = callBlocking("verificationStatus")
  /**
   * Null when no receipt is stored, which is how the tests show a receipt was never written or was
   * removed.
   */
  private fun ModuleHost.claim() = callBlocking("receiptClaim") as Map<*, *>?
  private fun Map<String, String>.restart() = this + ("restart" to "true")

  /** A new account whose first key creation waits for completeRecovery. */
  private fun pending(localpart: String): Pair<ModuleHost, Map<String, String>> {
    val session = Homeserver.register(localpart)
    // After a plain grant the receipt holds claim-1 and a recovery key, and the session is
    // returned for later scope and login calls.
    return started(session).also { it.callBlocking("restoreWithGrant", grant(session)) } to session
  }

  /** A new account whose continued grant failed: the server wants more to replace the identity. */
  private fun keyless(localpart: String): Pair<ModuleHost, Map<String, String>> {
    val session = Homeserver.register(localpart)
    val host = started(session)
    // On a fresh account the continued grant is refused until allowIdentityReplacement is called
    // for the user, so the receipt keeps an empty recovery key.
    val message = failure { host.callBlocking("restoreWithGrant", grant(session).restart()) }.message
    assertEquals("Сервер не подтвердил создание ключей заново", message)
    return host to session
  }

  /**
   * The logout and receipt calls are keyed by a fixed account id plus the session's user and
   * device, so a second login of the same user gets a different scope.
   */
  private fun scope(session: Map<String, String>) =
    mapOf("accountId" to "account-1", "userId" to session.getValue("userId"), "deviceId" to session.getValue("deviceId"))

  /**
   * The optional flag is sent under its own name with the value "true"; a null flag sends only the
   * scope.
   */
  private fun ModuleHost.logout(session: Map<String, String>, flag: String? = null) =
    callBlocking("logoutAndWipe", scope(session) + listOfNotNull(flag?.to("true"))) as Map<*, *>

  private fun storeId(session: Map<String, String>) = matrixStoreId(session.getValue("userId"), session.getValue("deviceId"))

  /**
   * True only when both the store directory under noBackupFilesDir and its store key secret still
   * exist; the logout tests use it to tell a retained store from a wiped one.
   */
  private fun kept(session: Map<String, String>) = File(context.noBackupFilesDir, "matrix/${storeId(session)}").exists() &&
    StoreKey.readSecret(context, "store-key-${storeId(session)}") != null

  @Test
  fun firstKeyCreationTrustsTheDeviceAndAllowsSending() {
    val session = Homeserver.register("alice")
    val host = started(session)
    assertEquals("UNVERIFIED", host.status())
    host.callBlocking("restoreWithGrant", grant(session))
    assertEquals("PENDING_BOOTSTRAP", host.status())
    // The grant carried no restart flag, so the receipt's restart is ""; sending stays off until
    // completeRecovery.
    val claim = host.claim()!!
    assertEquals(listOf("claim-1", ""), listOf(claim["claimId"], claim["restart"]))
    assertFalse(host.matrix.client!!.sendQueuesEnabled)
    host.callBlocking("completeRecovery", "claim-1")
    assertEquals("VERIFIED", host.status())
    assertNull(host.claim())
    assertTrue(host.matrix.client!!.sendQueuesEnabled)
  }

  @Test
  fun firstKeyCreationNeedsAValidGrantAndAnAccountWithoutKey() {
    val session = Homeserver.register("alice")
    val host = started(session)
    val second = Homeserver.login(session.getValue("userId"))
    // An expired grant (expiresIn -1000) and a grant issued for another login of the same user are
    // both rejected before any receipt is written, as the assertNull after the loop shows.
    for (bad in listOf(grant(session, expiresIn = -1_000), grant(second)))
      assertEquals("Разрешение на создание ключей недействительно", failure { host.callBlocking("restoreWithGrant", bad) }.message)
    assertNull(host.claim())
    host.callBlocking("restoreWithGrant", grant(session))
    // A grant with a new claim id cannot replace the pending one, and completing claim-2 fails
    // because no key was stored under it; only claim-1 completes.
    assertEquals(unfinished, failure { host.callBlocking("restoreWithGrant", grant(session, "claim-2")) }.message)
    assertEquals("Ключ истории ещё не сохранён", failure { host.callBlocking("completeRecovery", "claim-2") }.message)
    host.callBlocking("completeRecovery", "claim-1")
    // Once the account has a key, a grant on a second device fails and points to recovery instead.
    val message = failure { started(second).callBlocking("restoreWithGrant", grant(second)) }.message
    assertEquals("Ключ истории уже существует. Используйте восстановление.", message)
  }

  @Test
  fun continuedGrantReplacesTheIdentityOnceTheServerAllows() {
    val (host, session) = keyless("carol")
    // After the refused continued grant, the receipt keeps the restart flag and an empty recovery
    // key while the status still reads PENDING_BOOTSTRAP.
    assertEquals(mapOf("claimId" to "claim-1", "recoveryKey" to "", "restart" to "true"), host.claim())
    assertEquals("PENDING_BOOTSTRAP", host.status())
    // Neither a plain grant nor a continued grant with another claim id is accepted while claim-1
    // is unfinished.
    for (other in listOf(grant(session), grant(session, "claim-2").restart()))
      assertEquals(unfinished, failure { host.callBlocking("restoreWithGrant", other) }.message)
    val userId = session.getValue("userId")
    fun master() = host.matrix.client!!.encryption().userIdentity(userId, true)!!.masterKey()
    val old = master()
    // Only after the server allows replacement does the same continued grant succeed, and the
    // user's master key then differs from the old one.
    Homeserver.allowIdentityReplacement(userId)
    host.callBlocking("restoreWithGrant", grant(session).restart())
    assertNotEquals(old, master())
    host.callBlocking("completeRecovery", "claim-1")
    assertEquals("VERIFIED", host.status())
  }

  @Test
  fun deleteClaimReceiptRemovesOnlyAReceiptWithoutKey() {
    val (keyed, _) = pending("alice")
    // A receipt that already holds a created key refuses deletion, while carol's keyless receipt
    // is removed.
    assertEquals("Созданный ключ нельзя удалить", failure { keyed.callBlocking("deleteClaimReceipt", "claim-1") }.message)
    val (host, _) = keyless("carol")
    host.callBlocking("deleteClaimReceipt", "claim-1")
    assertNull(host.claim())
  }

  @Test
  fun scopedReceiptSummaryAnswersThatDevicesReceipt() {
    val (host, session) = pending("alice")
    val key = host.claim()!!["recoveryKey"]
    // For alice's own scope the summary repeats the claim id and the recovery key from
    // receiptClaim; the scope of a second login of the same user gets null.
    assertEquals(mapOf("claimId" to "claim-1", "recoveryKey" to key), host.callBlocking("scopedReceiptSummary", scope(session)))
    val other = scope(Homeserver.login(session.getValue("userId")))
    assertNull(host.callBlocking("scopedReceiptSummary", other))
  }

  @Test
  fun recoveryKeyTrustsASecondDeviceAndAResetReplacesIt() {
    val (a, session) = pending("alice")
    val old = a.claim()!!["recoveryKey"] as String
    a.callBlocking("completeRecovery", "claim-1")
    val b = started(Homeserver.login(session.getValue("userId")))
    // The second device is unverified, so it may not reset the backup key; the first device can,
    // and it gets a different key.
    assertEquals("Устройство не подтверждено", failure { b.callBlocking("resetBackupKey") }.message)
    val new = a.callBlocking("resetBackupKey") as String
    assertNotEquals(old, new)
    // After the reset the old key fails, while the new one wrapped in spaces succeeds, so
    // surrounding whitespace is accepted.
    failure { b.callBlocking("recoverEncryption", old) }
    assertEquals("UNVERIFIED", b.status())
    b.callBlocking("recoverEncryption", " $new ")
    assertEquals("VERIFIED", b.status())
    assertTrue(b.matrix.client!!.sendQueuesEnabled)
  }

  @Test
  fun encryptionStatusFollowsTheAccountsKeys() {
    val (a, session) = Homeserver.register("alice").let { started(it) to it }
    val names = listOf("verified", "identityExists", "recoveryAvailable", "otherDevices", "backupEnabled")
    // The five boolean flags in the order of names, followed by the verification phase.
    fun flags(host: ModuleHost) = (host.callBlocking("loadEncryptionStatus") as Map<*, *>).let { s -> names.map { s[it] } + (s["verification"] as Map<*, *>)["phase"] }
    assertEquals(listOf(false, false, false, false, false, "IDLE"), flags(a))
    a.callBlocking("restoreWithGrant", grant(session))
    a.callBlocking("completeRecovery", "claim-1")
    assertEquals(listOf(true, true, true, false, true, "IDLE"), flags(a))
    // A fresh second login sees an existing identity, available recovery and another device, but
    // is neither verified nor backing up.
    assertEquals(listOf(false, true, true, true, false, "IDLE"), flags(started(Homeserver.login(session.getValue("userId")))))
  }

  @Test
  fun identityCheckTakesOnlyAServerAnswerMatchingTheVerifiedSdkIdentity() {
    fun check(host: ModuleHost, session: Map<String, String>, master: String? = null) =
      failure { runBlocking { IdentityCheck.verify(host.matrix.client!!, session, master) } }.message
    val bob = Homeserver.register("bob")
    // bob never ran a grant, so the check stops at the unfinished first identity creation.
    assertEquals("Первое создание identity не завершено", check(started(bob), bob))
    val a = trusted("alice")
    val session = a.matrix.activeSession!!
    // An unknown access token leaves the device keys unconfirmed by the server.
    assertEquals("Сервер не подтвердил ключи устройства", check(a, session + ("accessToken" to "syt_unknown")))
    val changed = "Ключ identity не подтверждён SDK или изменился"
    // A different master key and a second device the SDK has not verified both fail with the same
    // message.
    assertEquals(changed, check(a, session, master = "another master key"))
    val second = Homeserver.login(session.getValue("userId"))
    assertEquals(changed, check(started(second), second))
  }

  @Test
  fun logoutWipesTheDeviceStoreAndLocalState() {
    val a = trusted("alice")
    val session = a.matrix.activeSession!!
    assertTrue(kept(session))
    // Fills three cache folders and posts a notification so the wipe can be shown to clear them.
    val cached = listOf("a6-downloads", "DocumentPicker", "Audio").map { File(context.cacheDir, it) }
    cached.forEach { it.mkdirs(); File(it, "file").writeText("x") }
    val notifications = context.getSystemService(NotificationManager::class.java)!!
    notifications.notify(1, Notification.Builder(context, "messages").setSmallIcon(android.R.drawable.ic_dialog_info).build())
    // A plain logout of a trusted device returns WIPED with no claim and no recovery key; the
    // lines below check that store, store key, caches, notifications, push store and client are
    // all gone.
    assertEquals(mapOf("state" to "WIPED", "claimId" to "", "hasRecoveryKey" to false), a.logout(session))
    assertFalse(File(context.noBackupFilesDir, "matrix/${storeId(session)}").exists())
    assertNull(StoreKey.readSecret(context, "store-key-${storeId(session)}"))
    assertTrue(cached.none { it.exists() } && shadowOf(notifications).allNotifications.isEmpty())
    assertNull(PushStore.load(context))
    assertNull(a.matrix.client)
  }

  @Test
  fun logoutKeepsTheStoreWhileAKeyOrClaimIsProtected() {
    val (a, alice) = pending("alice")
    // An unfinished key creation blocks logout without a flag, and the push store stays.
    assertEquals("Выход заблокирован: незавершённое создание ключа истории защищено", failure { a.logout(alice) }.message)
    assertNotNull(PushStore.load(context))
    // With preserveProtected, alice's retained state reports the claim with a recovery key, and
    // carol's reports the claim without one.
    val retained = a.logout(alice, "preserveProtected")
    assertEquals(mapOf("state" to "RECOVERY_RETAINED", "claimId" to "claim-1", "hasRecoveryKey" to true), retained)
    val (c, carol) = keyless("carol")
    assertEquals(mapOf("state" to "INCOMPLETE_RETAINED", "claimId" to "claim-1", "hasRecoveryKey" to false), c.logout(carol, "preserveProtected"))
    val b = trusted("bob")
    val bob = b.matrix.activeSession!!
    // bob has no receipt; with preserveScope his store is still kept and the state is
    // CLAIM_RETAINED.
    assertEquals(mapOf("state" to "CLAIM_RETAINED", "claimId" to "", "hasRecoveryKey" to false), b.logout(bob, "preserveScope"))
    // All three stores and their keys survive, yet the push store is cleared after these logouts.
    assertTrue(kept(alice) && kept(carol) && kept(bob))
    assertNull(PushStore.load(context))
  }
}
