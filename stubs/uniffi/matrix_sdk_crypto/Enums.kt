// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): crypto enums.
package uniffi.matrix_sdk_crypto

enum class CollectStrategy { IDENTITY_BASED_STRATEGY }

enum class UtdCause {
  VERIFICATION_VIOLATION,
  UNSIGNED_DEVICE,
  UNKNOWN_DEVICE,
  WITHHELD_FOR_UNVERIFIED_OR_INSECURE_DEVICE,
  SENT_BEFORE_WE_JOINED,
  HISTORICAL_MESSAGE_AND_BACKUP_IS_DISABLED,
  WITHHELD_BY_SENDER,
  UNKNOWN,
  HISTORICAL_MESSAGE_AND_DEVICE_IS_UNVERIFIED,
}
