/*
 * Logs out of one account store and clears its local data while holding the module mutex. It
 * checks the request and builds the store id from userId and deviceId. It refuses to go on while a
 * key-creation receipt exists unless preserveProtected is set. It then clears push state, stops
 * the client and empties three cache folders. A receipt or preserveScope keeps the store and
 * returns a retained state; otherwise the store folder, reaction secrets and store key are deleted
 * and checked as gone.
 */
package expo.modules.a6matrix

import java.io.File
import kotlinx.coroutines.sync.withLock

internal suspend fun logoutAndWipe(
    module: A6MatrixModule,
    request: Map<String, String>
): Map<String, Any?> =
    module.mutex.withLock {
        // A blank or missing accountId throws here, and a missing userId or deviceId throws
        // through requireNotNull below.
        require(!request["accountId"].isNullOrBlank()) {
            "Недопустимый аккаунт"
        }
        val sdkId =
            module.storeId(
                requireNotNull(request["userId"]),
                requireNotNull(request["deviceId"])
            )
        val oldReceipt =
            module.scopedReceipt(sdkId)
        val preserveProtected =
            request["preserveProtected"] == "true"
        val preserveScope =
            request["preserveScope"] == "true"
        // Any existing receipt blocks logout unless the caller passes preserveProtected as the
        // exact string "true".
        check(oldReceipt == null || preserveProtected) {
            "Выход заблокирован: незавершённое создание ключа истории защищено"
        }
        PushStore.forget(module.context())
        PushNotifier.cancelAll(module.context())
        val hasKey =
            (oldReceipt?.optString("recoveryKey")
                .orEmpty().isNotEmpty())
        // The checks run in priority order: a receipt with a key, then any receipt, then
        // preserveScope. For example, no receipt with preserveScope "true" gives CLAIM_RETAINED.
        val outcome =
            when {
                hasKey ->
                    "RECOVERY_RETAINED"

                oldReceipt != null ->
                    "INCOMPLETE_RETAINED"

                preserveScope ->
                    "CLAIM_RETAINED"

                else -> "WIPED"
            }
        module.stopClient()
        module.cleanDirectory(
            File(
                module.context().cacheDir,
                "a6-downloads"
            )
        )
        module.cleanDirectory(
            File(
                module.context().cacheDir,
                "DocumentPicker"
            )
        )
        module.cleanDirectory(
            File(
                module.context().cacheDir,
                "Audio"
            )
        )
        // Retained outcomes keep the store folder and keys, and return the receipt's claimId or an
        // empty string.
        if (outcome != "WIPED") {
            mapOf(
                "state" to outcome,
                "claimId" to
                    (oldReceipt
                        ?.optString("claimId")
                        .orEmpty()),
                "hasRecoveryKey" to hasKey
            )
        } else {
            val context = module.context()
            val dir =
                File(
                    context.noBackupFilesDir,
                    "matrix/$sdkId"
                )
            module.cleanDirectory(dir)
            StoreKey.deleteSecret(
                context,
                "reaction-pending-$sdkId"
            )
            StoreKey.deleteSecret(
                context,
                "reaction-seen-$sdkId"
            )
            StoreKey.deleteStoreKey(
                context,
                sdkId
            )
            // This confirms the wipe: the folder must be gone and no receipt may remain for sdkId,
            // or check throws.
            check(
                !dir.exists() &&
                    module.scopedReceipt(sdkId) ==
                        null
            ) { "Локальное Matrix-хранилище удалено не полностью" }
            mapOf(
                "state" to "WIPED",
                "claimId" to "",
                "hasRecoveryKey" to false
            )
        }
    }
