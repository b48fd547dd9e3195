// Stand-in Matrix homeserver (in-memory): the records the one shared state is made of.
package standin.homeserver

/** An error the homeserver answers with, as its Matrix error code and HTTP status. */
class MatrixError(val errcode: String, message: String, val status: Int = 400) : Exception("$errcode: $message")

class Account(val userId: String, var displayName: String?) {
  val devices = LinkedHashMap<String, Device>()
  var identity: CrossSigningIdentity? = null
  var recovery: Recovery? = null
  var backup: KeyBackup? = null
  val accountData = LinkedHashMap<String, String>()
  val ignoredUsers = LinkedHashSet<String>()
}

/** One login of an account; [trustedMaster] is the master key whose self-signing key signed it. */
class Device(val userId: String, val deviceId: String, var displayName: String, var accessToken: String?) {
  var trustedMaster: String? = null
  var backupVersion: String? = null
}

class CrossSigningIdentity(val masterKey: String, val selfSigningKey: String, val userSigningKey: String) {
  /** Until when (epoch ms) a new identity may replace this one without further authentication. */
  var replaceableUntil = 0L
}

class Recovery(val key: String, val keyId: String)

class KeyBackup(val version: String)

class Member(val userId: String, var membership: String, var powerLevel: Long, var invitedBy: String?)

/**
 * One room event as the server keeps it: the clear [type] and [content] JSON; in an encrypted room it
 * travels as m.room.encrypted. [stateKey] is set for state events.
 */
class RoomEvent(
  val eventId: String,
  val roomId: String,
  val type: String,
  val sender: String,
  val senderDevice: String?,
  val content: String,
  val ts: Long,
  val stateKey: String? = null,
  val txnId: String? = null,
  val encrypted: Boolean = false,
) {
  var redactedBy: String? = null
}

class RoomState(val roomId: String, val encrypted: Boolean, val direct: Boolean) {
  var name: String? = null
  val members = LinkedHashMap<String, Member>()
  val events = ArrayList<RoomEvent>()
  val receipts = HashMap<String, String>()
  val markedUnread = HashMap<String, Boolean>()
  val typing = LinkedHashSet<String>()
  var invitePower = 0L
  var kickPower = 50L
  var statePower = 50L
}

/** A device-to-device SAS verification between two devices of one user; [keys] holds each side's SAS key. */
class VerificationFlow(val flowId: String, val userId: String, val fromDevice: String) {
  var toDevice: String? = null
  var state = "requested"
  var sasStarted = false
  val keys = LinkedHashMap<String, String>()
  val approved = LinkedHashMap<String, String>()
  var cancelCode: String? = null
}
