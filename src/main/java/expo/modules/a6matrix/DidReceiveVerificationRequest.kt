/*
 * Accepts a verification request from another device of the same user while idle, and enters
 * INCOMING.
 */
package expo.modules.a6matrix

import org.matrix.rustcomponents.sdk.SessionVerificationRequestDetails

internal suspend fun DeviceVerification.didReceiveVerificationRequest(details: SessionVerificationRequestDetails) {
  if (phase != "IDLE") return
  if (details.senderProfile.userId != client.userId() || details.deviceId == client.deviceId()) return
  pinIdentity()
  flow = details.flowId
  peer = details.deviceId
  // Falls back to the device ID when no display name is given.
  peerName = details.deviceDisplayName ?: details.deviceId
  outgoing = false
  begin("INCOMING")
}
