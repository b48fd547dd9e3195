/*
 * Maps Rust SDK timeline content to a processing state plus a reason code, and splits
 * undecryptable Megolm events by their decryption-failure cause.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.EncryptedMessage
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.TimelineItemContent
import uniffi.matrix_sdk_crypto.UtdCause

/**
 * Adapter: Rust timeline content -> event-processing state.
 */
object EventClassification {
  /**
   * Each state carries a lowercase wire string, e.g. DECRYPTION_FAILED gives "decryption_failed".
   */
  enum class State(val wire: String) {
    MESSAGE("message"),
    SYSTEM("system"),
    UNSUPPORTED("unsupported"),
    REJECTED("rejected"),
    DECRYPTION_PENDING("decryption_pending"),
    DECRYPTION_FAILED("decryption_failed"),
  }

  /**
   * The reason stays empty only for plain messages; every other branch of classify sets one.
   */
  data class Result(val state: State, val reason: String = "")

  /**
   * Only MsgLike content is inspected further, e.g. a non-Megolm undecryptable event gives
   * DECRYPTION_FAILED with UNSUPPORTED_ENCRYPTION, and any non-message content gives SYSTEM with
   * ROOM_EVENT.
   */
  fun classify(content: TimelineItemContent): Result = when (content) {
    is TimelineItemContent.MsgLike -> when (val kind = content.content.kind) {
      is MsgLikeKind.Message -> Result(State.MESSAGE)
      is MsgLikeKind.UnableToDecrypt -> when (val msg = kind.msg) {
        is EncryptedMessage.MegolmV1AesSha2 -> cause(msg.cause)
        else -> Result(State.DECRYPTION_FAILED, "UNSUPPORTED_ENCRYPTION")
      }
      MsgLikeKind.Redacted -> Result(State.SYSTEM, "REDACTED")
      else -> Result(State.UNSUPPORTED, "UNSUPPORTED_EVENT")
    }
    is TimelineItemContent.FailedToParseMessageLike -> Result(State.REJECTED, "MALFORMED_EVENT")
    is TimelineItemContent.FailedToParseState -> Result(State.SYSTEM, "UNSUPPORTED_STATE")
    else -> Result(State.SYSTEM, "ROOM_EVENT")
  }

  /**
   * The when has no else branch, so it must cover every UtdCause, and a new enum value stops
   * compilation until it is placed in a group; the reason is always the enum constant's name.
   */
  fun cause(cause: UtdCause): Result = when (cause) {
    // Causes tied to device trust are REJECTED.
    UtdCause.VERIFICATION_VIOLATION,
    UtdCause.UNSIGNED_DEVICE,
    UtdCause.UNKNOWN_DEVICE,
    UtdCause.WITHHELD_FOR_UNVERIFIED_OR_INSECURE_DEVICE -> Result(State.REJECTED, cause.name)
    // These give DECRYPTION_FAILED, e.g. WITHHELD_BY_SENDER gives the reason "WITHHELD_BY_SENDER".
    UtdCause.SENT_BEFORE_WE_JOINED,
    UtdCause.HISTORICAL_MESSAGE_AND_BACKUP_IS_DISABLED,
    UtdCause.WITHHELD_BY_SENDER -> Result(State.DECRYPTION_FAILED, cause.name)
    // Unknown causes and history blocked by an unverified device stay pending instead of failing.
    UtdCause.UNKNOWN,
    UtdCause.HISTORICAL_MESSAGE_AND_DEVICE_IS_UNVERIFIED -> Result(State.DECRYPTION_PENDING, cause.name)
  }
}
