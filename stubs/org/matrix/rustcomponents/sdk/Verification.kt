// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): device verification (emoji SAS).
package org.matrix.rustcomponents.sdk

interface SessionVerificationControllerDelegate {
  fun didReceiveVerificationRequest(details: SessionVerificationRequestDetails)

  fun didAcceptVerificationRequest()

  fun didStartSasVerification()

  fun didReceiveVerificationData(data: SessionVerificationData)

  fun didCancel()

  fun didFail()

  fun didFinish()
}

/** A request from another device; [displayName] and [deviceDisplayName] both name that device. */
class SessionVerificationRequestDetails internal constructor(
  val senderProfile: UserProfile,
  val flowId: String,
  val deviceId: String,
  val displayName: String?,
  val deviceDisplayName: String?,
)

class SessionVerificationEmoji internal constructor(private val symbol: String, private val description: String) {
  fun symbol(): String = symbol

  fun description(): String = description
}

sealed class SessionVerificationData {
  data class Emojis(val emojis: List<SessionVerificationEmoji>) : SessionVerificationData()

  data class Decimals(val values: List<UShort>) : SessionVerificationData()

  fun destroy() {}
}

class CancelInfo internal constructor(val cancelCode: String)

class SessionVerificationController internal constructor(private val client: Client) {
  @Volatile private var delegate: SessionVerificationControllerDelegate? = null

  @Volatile var uniffiIsDestroyed = false
    private set

  private fun later(): Nothing = throw NotImplementedError("the stand-in verification flow comes with the verification issue")

  fun setDelegate(delegate: SessionVerificationControllerDelegate?) {
    this.delegate = delegate
  }

  fun requestDeviceVerification(): Unit = later()

  fun acknowledgeVerificationRequest(senderId: String, flowId: String): Unit = later()

  fun acceptVerificationRequest(): Unit = later()

  fun startSasVerification(): Unit = later()

  fun approveVerification(): Unit = later()

  fun declineVerification(): Unit = later()

  fun cancelVerification(): Unit = later()

  fun sasCancelInfo(): CancelInfo? = later()

  fun requestCancelInfo(): CancelInfo? = later()

  fun close() {
    delegate = null
    uniffiIsDestroyed = true
  }
}
