/*
 * Stores the SDK's emoji or decimal data and moves the flow to SAS, destroying the data object on
 * every path.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.SessionVerificationData

internal suspend fun DeviceVerification.onDidReceiveVerificationData(data: SessionVerificationData) {
  try {
    if (phase !in setOf("REQUESTED", "INCOMING", "READY")) return
    when (data) {
      is SessionVerificationData.Emojis -> {
        // A count other than seven emojis or three decimals throws before the phase changes.
        if (data.emojis.size != 7) error("Check failed.")
        emojis = data.emojis.map { emoji -> mapOf("symbol" to emoji.symbol(), "description" to emoji.description()) }
      }
      is SessionVerificationData.Decimals -> {
        if (data.values.size != 3) error("Check failed.")
        decimals = data.values.map(UShort::toInt)
      }
    }
    phase = "SAS"
    publish()
  } finally {
    // Runs after the early return and after errors alike.
    data.destroy()
  }
}
