// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): device verification (emoji SAS).
package org.matrix.rustcomponents.sdk

import java.security.MessageDigest
import standin.homeserver.Homeserver
import standin.homeserver.VerificationFlow
import standin.homeserver.acceptVerification
import standin.homeserver.approveSas
import standin.homeserver.cancelVerification
import standin.homeserver.requestVerification
import standin.homeserver.startSas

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

/** The fixed SAS alphabet: 64 emoji, each with its description. */
private val SAS_EMOJI = ("🐶 Dog|🐱 Cat|🦁 Lion|🐴 Horse|🦄 Unicorn|🐷 Pig|🐘 Elephant|🐰 Rabbit|🐼 Panda|🐓 Rooster|" +
  "🐧 Penguin|🐢 Turtle|🐟 Fish|🐙 Octopus|🦋 Butterfly|🌷 Flower|🌳 Tree|🌵 Cactus|🍄 Mushroom|🌏 Globe|🌙 Moon|" +
  "☁️ Cloud|🔥 Fire|🍌 Banana|🍎 Apple|🍓 Strawberry|🌽 Corn|🍕 Pizza|🎂 Cake|❤️ Heart|🙂 Smiley|🤖 Robot|🎩 Hat|" +
  "👓 Glasses|🔧 Spanner|🎅 Santa|👍 Thumbs up|☂️ Umbrella|⌛ Hourglass|⏰ Clock|🎁 Gift|💡 Light bulb|📕 Book|" +
  "✏️ Pencil|📎 Paperclip|✂️ Scissors|🔒 Lock|🔑 Key|🔨 Hammer|☎️ Telephone|🏁 Flag|🚂 Train|🚲 Bicycle|✈️ Aeroplane|" +
  "🚀 Rocket|🏆 Trophy|⚽ Ball|🎸 Guitar|🎺 Trumpet|🔔 Bell|⚓ Anchor|🎧 Headphones|📁 Folder|📌 Pin")
  .split("|").map { it.split(" ", limit = 2) }

/**
 * Drives this device's side of a verification flow kept on the homeserver; on every sync pass it reports
 * what changed in its flow, and new requests from the user's other devices, to its delegate.
 */
class SessionVerificationController internal constructor(private val client: Client) {
  @Volatile private var delegate: SessionVerificationControllerDelegate? = null

  @Volatile var uniffiIsDestroyed = false
    private set

  private var flowId: String? = null
  private var reported = "requested"
  private val announced = HashSet<String>()
  @Volatile private var sasCancel: CancelInfo? = null
  @Volatile private var requestCancel: CancelInfo? = null
  private val listener: () -> Unit = { poll() }

  init {
    client.syncListeners += listener
  }

  fun setDelegate(delegate: SessionVerificationControllerDelegate?) {
    this.delegate = delegate
  }

  private fun follow(id: String) {
    flowId = id
    reported = "requested"
    sasCancel = null
    requestCancel = null
  }

  private fun current(): String = flowId ?: throw ClientException("no verification flow is running")

  @Synchronized
  fun requestDeviceVerification() = follow(client.server { Homeserver.requestVerification(it) })

  @Synchronized
  fun acknowledgeVerificationRequest(senderId: String, flowId: String) {
    client.server { me -> Homeserver.flows[flowId]?.takeIf { it.userId == senderId && it.userId == me.userId && it.fromDevice != me.deviceId } }
      ?: throw ClientException("M_NOT_FOUND: no verification request $flowId from $senderId")
    if (this.flowId != flowId) follow(flowId)
  }

  @Synchronized
  fun acceptVerificationRequest() = client.server { Homeserver.acceptVerification(it, current()) }

  @Synchronized
  fun startSasVerification() = client.server { Homeserver.startSas(it, current()) }

  /** Approves the SAS this side derives from the flow; the homeserver compares it with the other side's. */
  @Synchronized
  fun approveVerification() {
    val id = current()
    client.server { me ->
      val flow = Homeserver.flows[id] ?: throw ClientException("M_NOT_FOUND: unknown verification flow $id")
      Homeserver.approveSas(me, id, sas(flow).joinToString(","))
    }
  }

  @Synchronized
  fun declineVerification() = client.server { Homeserver.cancelVerification(it, current(), "m.mismatched_sas") }

  @Synchronized
  fun cancelVerification() = client.server { Homeserver.cancelVerification(it, current(), "m.user") }

  fun sasCancelInfo(): CancelInfo? = sasCancel

  fun requestCancelInfo(): CancelInfo? = requestCancel

  /** Seven 6-bit indices into [SAS_EMOJI] from a hash of the flow id and both sides' devices and keys. */
  private fun sas(flow: VerificationFlow): List<Int> {
    val input = listOf(flow.flowId, flow.fromDevice, flow.keys[flow.fromDevice], flow.toDevice, flow.toDevice?.let { flow.keys[it] })
    val hash = MessageDigest.getInstance("SHA-256").digest(input.joinToString("|").toByteArray())
    val bits = (0 until 6).fold(0L) { acc, i -> (acc shl 8) or (hash[i].toLong() and 0xff) } ushr 6
    return (0 until 7).map { ((bits ushr (36 - 6 * it)) and 63).toInt() }
  }

  private fun poll() {
    val target = delegate ?: return
    val session = client.session ?: return
    val calls = ArrayList<(SessionVerificationControllerDelegate) -> Unit>()
    synchronized(this) {
      Homeserver.read {
        val account = Homeserver.accounts[session.userId] ?: return@read
        Homeserver.flows.values
          .filter { it.userId == session.userId && it.fromDevice != session.deviceId && it.state == "requested" && announced.add(it.flowId) }
          .forEach { flow ->
            val name = account.devices[flow.fromDevice]?.displayName
            val details = SessionVerificationRequestDetails(UserProfile(flow.userId, account.displayName), flow.flowId, flow.fromDevice, name, name)
            calls += { it.didReceiveVerificationRequest(details) }
          }
        val flow = flowId?.let { Homeserver.flows[it] } ?: return@read
        // A request another device answered ends here as accepted elsewhere.
        val party = flow.toDevice == null || session.deviceId == flow.fromDevice || session.deviceId == flow.toDevice
        val state = if (party) flow.state else "cancelled"
        if (reported == state || reported == "cancelled") return@read
        if (state == "cancelled") {
          val info = CancelInfo(if (party) flow.cancelCode ?: "m.user" else "m.accepted")
          requestCancel = info
          sasCancel = info.takeIf { flow.sasStarted }
          calls += { it.didCancel() }
        } else {
          val steps = listOf("requested", "ready", "started", "done")
          for (step in steps.subList(steps.indexOf(reported) + 1, steps.indexOf(state) + 1)) when (step) {
            "ready" -> calls += { it.didAcceptVerificationRequest() }
            "started" -> {
              val data = SessionVerificationData.Emojis(sas(flow).map { SessionVerificationEmoji(SAS_EMOJI[it][0], SAS_EMOJI[it][1]) })
              calls += { it.didStartSasVerification(); it.didReceiveVerificationData(data) }
            }
            "done" -> calls += { it.didFinish() }
          }
        }
        reported = state
      }
    }
    calls.forEach { it(target) }
  }

  fun close() {
    client.syncListeners -= listener
    delegate = null
    uniffiIsDestroyed = true
  }
}
