/*
 * Returns the claimId and recoveryKey from the scoped receipt of the account's store, or null when
 * there is none. It reads under the module mutex.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun scopedReceiptSummary(
    module: A6MatrixModule,
    request: Map<String, String>
): Map<String, String>? =
    module.mutex.withLock {
        require(!request["accountId"].isNullOrBlank()) {
            "Недопустимый аккаунт"
        }
        // claimId is read with getString and recoveryKey with optString, the same fields
        // deleteClaimReceipt checks, so an empty recoveryKey marks a receipt that can still be
        // deleted.
        module.scopedReceipt(
            module.storeId(
                requireNotNull(request["userId"]),
                requireNotNull(request["deviceId"])
            )
        )?.let { receipt ->
            mapOf(
                "claimId" to
                    receipt.getString(
                        "claimId"
                    ),
                "recoveryKey" to
                    receipt.optString(
                        "recoveryKey"
                    )
            )
        }
    }
