// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): cross-signing, recovery and key backup.
package org.matrix.rustcomponents.sdk

import standin.homeserver.Homeserver
import standin.homeserver.enableBackups
import standin.homeserver.enableRecovery
import standin.homeserver.recover
import standin.homeserver.replaceIdentity
import standin.homeserver.resetRecoveryKey
import standin.homeserver.trusted

interface EnableRecoveryProgressListener {
  fun onUpdate(status: EnableRecoveryProgress)
}

sealed class EnableRecoveryProgress {
  class Done(val recoveryKey: String) : EnableRecoveryProgress()
}

/** A pending identity reset that needs more authentication than the server was given. */
class IdentityResetHandle internal constructor() {
  fun destroy() {}
}

class UserIdentity internal constructor(private val client: Client, private val userId: String, private val master: String) {
  /** Own identity: whether this device is signed by it. Another user's: never, nobody signs others here. */
  fun isVerified(): Boolean = userId == client.userId() && client.local { it.trustedMaster == master && Homeserver.trusted(it) }

  fun masterKey(): String? = master

  fun close() {}
}

class Encryption internal constructor(private val client: Client) {
  fun verificationState(): VerificationState =
    if (client.session == null) VerificationState.UNKNOWN
    else if (client.local { Homeserver.trusted(it) }) VerificationState.VERIFIED else VerificationState.UNVERIFIED

  fun userIdentity(userId: String, fallbackToServer: Boolean): UserIdentity? =
    client.server { Homeserver.accounts[userId]?.identity?.masterKey }?.let { UserIdentity(client, userId, it) }

  fun waitForE2eeInitializationTasks() = client.checkAlive()

  fun recover(recoveryKey: String) = client.server { Homeserver.recover(it, recoveryKey) }

  fun enableRecovery(waitForBackupsToUpload: Boolean, passphrase: String?, progressListener: EnableRecoveryProgressListener): String {
    val key = client.server { Homeserver.enableRecovery(it) }
    progressListener.onUpdate(EnableRecoveryProgress.Done(key))
    return key
  }

  fun backupExistsOnServer(): Boolean = client.server { Homeserver.account(it.userId).backup != null }

  /** Replaces the account's identity with a new one that signs this device only: null when done, a handle when the server asks for more authentication. */
  fun resetIdentity(): IdentityResetHandle? = if (client.server { Homeserver.replaceIdentity(it) }) null else IdentityResetHandle()

  fun hasDevicesToVerifyAgainst(): Boolean = client.server { me ->
    Homeserver.account(me.userId).devices.values.any { it !== me && it.accessToken != null && Homeserver.trusted(it) }
  }

  fun backupState(): BackupState = client.local { me ->
    val backup = Homeserver.accounts[me.userId]?.backup
    if (backup != null && me.backupVersion == backup.version) BackupState.ENABLED else BackupState.UNKNOWN
  }

  fun enableBackups() = client.server { Homeserver.enableBackups(it) }

  fun resetRecoveryKey(): String = client.server { Homeserver.resetRecoveryKey(it) }
}
