/*
 * Builds a status map under the module mutex from the SDK's identity, secret-storage, sending,
 * device, backup and verification state.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.BackupState

internal suspend fun A6MatrixModule.loadEncryptionStatus(): Map<String, Any?> =
    mutex.withLock {
        val encryption = sdk().encryption()
        val identity = encryption.userIdentity(sdk().userId(), true)
        val identityExists = identity != null
        // Only the identity's existence is needed, so its handle is closed straight away.
        identity?.close()
        // Recovery is available only when this account data has a non-empty key field.
        val hasRecovery = sdk().accountData("m.secret_storage.default_key")?.let {
            JSONObject(it).optString("key").isNotEmpty()
        } ?: false
        val sendable = canSend()
        val hasOtherDevices = if (identityExists) sdk().encryption().hasDevicesToVerifyAgainst() else false
        val backupEnabled = sdk().encryption().backupState() == BackupState.ENABLED
        // With no verification object, an IDLE placeholder with an empty id is reported.
        val status = verification?.status() ?: mapOf(
            "id" to "",
            "phase" to "IDLE",
        )
        mapOf(
            "verified" to sendable,
            "identityExists" to identityExists,
            "recoveryAvailable" to hasRecovery,
            "otherDevices" to hasOtherDevices,
            "backupEnabled" to backupEnabled,
            "verification" to status,
        )
    }
