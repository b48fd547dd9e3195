// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): timeline shield codes.
package uniffi.matrix_sdk_ui

enum class TimelineEventShieldStateCode { AUTHENTICITY_NOT_GUARANTEED, UNVERIFIED_IDENTITY, SENT_IN_CLEAR }
