// Stand-in Matrix homeserver (in-memory): SAS verification flows between two devices of one user.
package standin.homeserver

/** Sends a verification request from [device] to the other devices of its user; answers the flow id. */
internal fun Homeserver.requestVerification(device: Device): String = write {
  val flow = VerificationFlow("flow-" + token(12), device.userId, device.deviceId)
  flow.keys[device.deviceId] = key()
  flows[flow.flowId] = flow
  flow.flowId
}

/** The flow, if [device] takes part in it: its requester, its acceptor, or any own device while unanswered. */
private fun Homeserver.party(device: Device, flowId: String): VerificationFlow {
  val flow = flows[flowId]?.takeIf { it.userId == device.userId }
    ?: throw MatrixError("M_NOT_FOUND", "unknown verification flow $flowId", 404)
  if (device.deviceId != flow.fromDevice && flow.toDevice != null && device.deviceId != flow.toDevice) {
    throw MatrixError("M_FORBIDDEN", "$flowId was answered by another device", 403)
  }
  return flow
}

private fun VerificationFlow.require(expected: String) {
  if (state != expected) throw MatrixError("M_BAD_STATE", "the flow $flowId is $state, not $expected")
}

internal fun Homeserver.acceptVerification(device: Device, flowId: String) = write {
  val flow = party(device, flowId)
  flow.require("requested")
  if (device.deviceId == flow.fromDevice) throw MatrixError("M_FORBIDDEN", "a device cannot accept its own request", 403)
  flow.toDevice = device.deviceId
  flow.keys[device.deviceId] = key()
  flow.state = "ready"
}

internal fun Homeserver.startSas(device: Device, flowId: String) = write {
  val flow = party(device, flowId)
  flow.require("ready")
  flow.state = "started"
  flow.sasStarted = true
}

/**
 * Records the SAS [device] approved. Once both sides approved the same one the flow is done, and the
 * device a trusted side verified is cross-signed by the identity; differing ones cancel the flow.
 */
internal fun Homeserver.approveSas(device: Device, flowId: String, sas: String) = write {
  val flow = party(device, flowId)
  flow.require("started")
  flow.approved[device.deviceId] = sas
  if (flow.approved.size < 2) return@write
  if (flow.approved.values.toSet().size != 1) {
    flow.state = "cancelled"
    flow.cancelCode = "m.key_mismatch"
    return@write
  }
  val account = account(flow.userId)
  val sides = listOfNotNull(account.devices[flow.fromDevice], flow.toDevice?.let { account.devices[it] })
  val identity = account.identity
  if (identity != null && sides.any { trusted(it) }) sides.forEach { it.trustedMaster = identity.masterKey }
  flow.state = "done"
}

/** Cancels a flow that is still running with [code]; a finished one stays as it is. */
internal fun Homeserver.cancelVerification(device: Device, flowId: String, code: String) = write {
  val flow = party(device, flowId)
  if (flow.state != "done" && flow.state != "cancelled") {
    flow.state = "cancelled"
    flow.cancelCode = code
  }
}
