// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): plain enums.
package org.matrix.rustcomponents.sdk

enum class SlidingSyncVersion { NATIVE }

enum class VerificationState { UNKNOWN, VERIFIED, UNVERIFIED }

enum class BackupState { UNKNOWN, ENABLED }

enum class Membership { INVITED, JOINED, LEFT, BANNED }

enum class RoomVisibility { Private }

enum class RoomPreset { PRIVATE_CHAT }

enum class ReceiptType { READ }

enum class SendTarget { Event, Edit, Redaction }
