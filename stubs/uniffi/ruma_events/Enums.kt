// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): event types.
package uniffi.ruma_events

enum class StateEventType { RoomName }
