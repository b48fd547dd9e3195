/*
 * Feeds FCM data maps to A6PushService.onMessageReceived and inspects the notifications recorded
 * by Robolectric's NotificationManager shadow. bob posts events through Homeserver into rooms
 * alice created via the module, and each push names a room and event that becomes a MessagingStyle
 * notification, one per room. Tests cover the fallback when no client runs or the room is unknown,
 * lines per message kind, silence for redacted events, invites, clearing on unread=0 or
 * selectRoom, silence for the open room, and the link a notification opens.
 */
package expo.modules.a6matrix

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import expo.modules.kotlin.ModuleHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.homeserver.Device
import standin.homeserver.Homeserver
import standin.homeserver.createRoom
import standin.homeserver.join
import standin.homeserver.redact
import standin.homeserver.send

class PushTest : HostTest() {
  private lateinit var alice: ModuleHost
  private lateinit var bob: Device
  /**
   * Fetches the shadow on every access, so it always reflects the current notification list.
   */
  private val shade get() = shadowOf(context.getSystemService(NotificationManager::class.java))

  @Before
  fun allow() {
    // Posting needs POST_NOTIFICATIONS granted; cancelAll clears anything left from earlier tests.
    shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    PushNotifier.cancelAll(context)
    // The app's launcher activity, which the notification opens without a link prefix.
    val main = ComponentName(context, "app.MainActivity")
    shadowOf(context.packageManager).addActivityIfNotPresent(main)
    shadowOf(context.packageManager).addIntentFilterForActivity(main, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
  }

  /** Bob's account and alice's trusted client. */
  private fun accounts() {
    val session = Homeserver.register("bob", "Bob")
    // bob is the homeserver device behind the registered session's token, while alice is a trusted
    // module client.
    bob = Homeserver.read { Homeserver.authenticate(session["accessToken"]) }
    alice = trusted("alice")
  }

  /** A room alice creates through the module, with bob joined. */
  private fun room(name: String = "Проект", direct: Boolean = false): String =
    (alice.callBlocking("createRoom", name, listOf(bob.userId), direct) as String).also { Homeserver.join(it, bob.userId) }

  private fun say(roomId: String, content: JSONObject, type: String = "m.room.message") =
    Homeserver.send(roomId, bob, type, content.toString(), null)

  private fun text(body: String) = JSONObject().put("msgtype", "m.text").put("body", body)

  private fun media(msgtype: String) =
    JSONObject().put("msgtype", msgtype).put("body", "file").put("file", JSONObject().put("url", "mxc://matrix.example/f"))

  /**
   * Each call sets up a fresh service and delivers one RemoteMessage carrying the given data
   * pairs.
   */
  private fun push(vararg data: Pair<String, String>) = Robolectric.setupService(A6PushService::class.java)
    .onMessageReceived(RemoteMessage.Builder("x@fcm").setData(mapOf(*data)).build())

  private fun push(roomId: String, eventId: String) = push("room_id" to roomId, "event_id" to eventId)

  private fun posted(): List<Notification> = shade.allNotifications

  private fun Notification.style() = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(this)!!

  /** The room's name in a group conversation, else the notification's title. */
  private fun Notification.title() = (style().conversationTitle ?: extras.getCharSequence(NotificationCompat.EXTRA_TITLE)).toString()

  private fun Notification.lines() = style().messages.map { it.text.toString() }

  @Test
  fun aMessagePushPostsOneNotificationPerRoom() {
    accounts()
    val group = room()
    push(group, say(group, text("Привет")))
    push(group, say(group, text("Как дела?")))
    val direct = room("", direct = true)
    push(direct, say(direct, text("Это Боб")))
    // The direct room was created with an empty name, so its notification is titled Bob instead.
    val (first, second) = posted().partition { it.title() == "Проект" }
    assertEquals(listOf("Привет", "Как дела?"), first.single().lines())
    assertEquals("Bob", second.single().title())
    assertEquals(listOf("Это Боб"), second.single().lines())
  }

  @Test
  fun withoutARunningClientThePushOpensTheStoredSession() {
    // With no session and an unknown room, one generic notification is posted.
    push("!none:matrix.example", "\$none")
    assertEquals("Новое сообщение", posted().single().extras.getCharSequence(NotificationCompat.EXTRA_TEXT).toString())
    PushNotifier.cancelAll(context)
    accounts()
    val roomId = room()
    // With the client stopped, the push still resolves the room name and message text.
    alice.callBlocking("stopClient")
    push(roomId, say(roomId, text("Привет")))
    assertEquals("Проект", posted().single().title())
    assertEquals(listOf("Привет"), posted().single().lines())
  }

  @Test
  fun kindsGiveTheirLinesAndRedactedEventsStaySilent() {
    accounts()
    val roomId = room()
    push(roomId, say(roomId, media("m.image")))
    push(roomId, say(roomId, media("m.audio").put("voice", JSONObject())))
    val gone = say(roomId, text("секрет"))
    Homeserver.redact(roomId, bob, gone, null, null)
    push(roomId, gone)
    // Image and voice messages give their own lines, while the redacted message posts nothing, so
    // the room's one notification holds two lines.
    assertEquals(listOf("Фото", "Голосовое сообщение"), posted().single().lines())
    // bob invites alice to a new room outside the module; the push for its last event yields an
    // invite line under the room name.
    val invite = Homeserver.createRoom(bob.userId, "Чат", true, false, listOf(alice.matrix.client!!.userId()))
    push(invite, Homeserver.read { Homeserver.rooms.getValue(invite).events.last().eventId })
    assertEquals(listOf("Приглашение в чат"), posted().single { it.title() == "Чат" }.lines())
  }

  @Test
  fun aReadMarkerClearsEveryNotification() {
    accounts()
    val roomId = room()
    val other = room("Другой")
    // In the foreground with no room open, pushes are still posted.
    alice.enterForeground()
    push(roomId, say(roomId, text("раз")))
    push(other, say(other, text("два")))
    assertEquals(2, posted().size)
    // A push with unread=0 and no room clears the notifications of both rooms.
    push("unread" to "0")
    assertTrue(posted().isEmpty())
  }

  @Test
  fun theNotificationOpensTheLinkOfItsRoom() {
    accounts()
    val roomId = room()
    alice.callBlocking("setPushLinkPrefix", "a6://room/")
    push(roomId, say(roomId, text("Привет")))
    // With a prefix set, the content intent views a link whose last path segment is the room id,
    // restricted to the app's package.
    val intent = shadowOf(posted().single().contentIntent).savedIntent
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(roomId, intent.data!!.lastPathSegment)
    assertEquals(context.packageName, intent.`package`)
  }

  @Test
  fun selectingARoomClearsItsNotificationAndTheOpenRoomStaysSilent() {
    accounts()
    val roomId = room()
    push(roomId, say(roomId, text("раз")))
    assertEquals(1, posted().size)
    // Selecting the room clears its notification, and later pushes for it stay silent even in the
    // foreground.
    alice.callBlocking("selectRoom", roomId)
    assertTrue(posted().isEmpty())
    alice.enterForeground()
    push(roomId, say(roomId, text("два")))
    assertTrue(posted().isEmpty())
  }
}
