// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): background task failure reason.
package uniffi.matrix_sdk_common

class BackgroundTaskFailureReason
