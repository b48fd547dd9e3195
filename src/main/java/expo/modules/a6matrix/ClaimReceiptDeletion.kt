/*
 * Deletes the stored claim receipt while holding the module mutex, so it cannot interleave with
 * the other receipt operations here.
 */
package expo.modules.a6matrix

import kotlinx.coroutines.sync.withLock

internal suspend fun deleteClaimReceipt(
    module: A6MatrixModule,
    claimId: String
) {
    module.mutex.withLock {
        val receipt =
            module.receipt() ?: return
        // Deletion needs a matching claimId and an empty recoveryKey, otherwise require throws; a
        // missing receipt just returns.
        val canDelete =
            receipt.getString("claimId") ==
            claimId &&
                receipt.optString("recoveryKey")
                    .isEmpty()
        require(canDelete) {
            "Созданный ключ нельзя удалить"
        }
        StoreKey.deleteSecret(
            module.context(),
            module.receiptName()
        )
    }
}
