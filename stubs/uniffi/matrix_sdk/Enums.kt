// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): backup download strategy.
package uniffi.matrix_sdk

enum class BackupDownloadStrategy { AFTER_DECRYPTION_FAILURE }
