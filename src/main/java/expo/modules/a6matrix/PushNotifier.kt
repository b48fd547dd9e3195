package expo.modules.a6matrix

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.ClientBuilder
import org.matrix.rustcomponents.sdk.MessageLikeEventContent
import org.matrix.rustcomponents.sdk.MessageType
import org.matrix.rustcomponents.sdk.NotificationEvent
import org.matrix.rustcomponents.sdk.NotificationProcessSetup
import org.matrix.rustcomponents.sdk.NotificationStatus
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion
import org.matrix.rustcomponents.sdk.SqliteStoreBuilder
import org.matrix.rustcomponents.sdk.TimelineEventContent
import org.matrix.rustsdk.Android
import uniffi.matrix_sdk.BackupDownloadStrategy
import uniffi.matrix_sdk_crypto.CollectStrategy

/**
 * Turns a push wake into a local notification: the event is resolved
 * through the rust SDK's `NotificationClient` and posted as one
 * MessagingStyle notification per room.
 */
object PushNotifier {
    private const val TAG = "a6-room"

    /** What to render. */
    private class Shown(val title: String, val text: String, val sender: String, val group: Boolean)

    /** Rust verdict + wire type, for the body pick. */
    class Fetched(val status: NotificationStatus?, val encrypted: Boolean)

    suspend fun fetch(context: Context, roomId: String, eventId: String): Fetched {
        val status = decrypt(context, roomId, eventId)
        // NotificationItem hides encryption, so one extra authenticated GET
        // asks the server for the raw wire type. Only resolved events pay
        // the round trip.
        val encrypted = status is NotificationStatus.Event &&
            wireEncrypted(PushStore.load(context), roomId, eventId)
        return Fetched(status, encrypted)
    }

    /**
     * GET /rooms/{roomId}/event/{eventId} with the stored session's token:
     * whether the event was sent as m.room.encrypted. Any failure counts as
     * not encrypted, which picks the generic body.
     */
    private fun wireEncrypted(session: Map<String, String>?, roomId: String, eventId: String): Boolean =
        runCatching {
            // runCatching is inline, so return false here leaves wireEncrypted itself, not just
            // the lambda.
            val session = session ?: return false
            val homeserver = session["homeserverUrl"] ?: return false
            val token = session["accessToken"] ?: return false
            val connection = URL(
                "$homeserver/_matrix/client/v3/rooms/" +
                    "${Uri.encode(roomId)}/event/${Uri.encode(eventId)}",
            ).openConnection() as HttpURLConnection
            connection.connectTimeout = 5_000
            connection.readTimeout = 5_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            try {
                // Any non-200 answer, such as an expired token or an unknown event, counts as not
                // encrypted. The finally block still disconnects.
                if (connection.responseCode != 200) return false
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // optString yields "" for a missing type, which counts as not encrypted.
                JSONObject(body).optString("type") == "m.room.encrypted"
            } finally {
                connection.disconnect()
            }
        }.getOrDefault(false)

    private suspend fun decrypt(
        context: Context,
        roomId: String,
        eventId: String,
    ): NotificationStatus? {
        // A live sync session exists: let the notification client share it.
        PushStore.client?.let { c ->
            PushStore.sync?.let { s ->
                return status(c, NotificationProcessSetup.SingleProcess(s), roomId, eventId)
            }
        }
        // Otherwise open a short-lived client on the stored rust store,
        // under the lock, re-checking for a live session first.
        return PushStore.lock.withLock {
            // Re-checked under the lock because a live session may have started while this call
            // waited. Using it then avoids opening a second client on the same store.
            PushStore.client?.let { c ->
                PushStore.sync?.let { s ->
                    return@withLock status(c, NotificationProcessSetup.SingleProcess(s), roomId, eventId)
                }
            }
            // Any missing session field gives a null status. show() still posts the generic "new
            // message" entry, because a null status falls to the else branch of describe.
            val stored = PushStore.load(context) ?: return@withLock null
            val homeserver = stored["homeserverUrl"] ?: return@withLock null
            val userId = stored["userId"] ?: return@withLock null
            val deviceId = stored["deviceId"] ?: return@withLock null
            val accessToken = stored["accessToken"] ?: return@withLock null

            val storeId = matrixStoreId(userId, deviceId)
            val store = File(context.noBackupFilesDir, "matrix/$storeId")
            // No rust crypto store on this device yet → no session to ask.
            if (store.listFiles().isNullOrEmpty()) return@withLock null

            // The store is opened with this passphrase, keyed by the same storeId as the
            // directory.
            val passphrase = StoreKey.load(context, storeId, store)
            Android.initialize(context)
            val client = ClientBuilder()
                .homeserverUrl(homeserver)
                .disableWellKnownLookup(true)
                .autoEnableCrossSigning(false)
                .autoEnableBackups(false)
                .roomKeyRecipientStrategy(CollectStrategy.IDENTITY_BASED_STRATEGY)
                .backupDownloadStrategy(BackupDownloadStrategy.AFTER_DECRYPTION_FAILURE)
                .sqliteStore(
                    SqliteStoreBuilder(store.path, store.path)
                        .passphrase(passphrase),
                )
                .build()
            try {
                client.restoreSession(
                    Session(
                        accessToken = accessToken,
                        refreshToken = null,
                        userId = userId,
                        deviceId = deviceId,
                        homeserverUrl = homeserver,
                        oidcData = null,
                        slidingSyncVersion = SlidingSyncVersion.NATIVE,
                    ),
                )
                // This client shares no sync service, so the multi-process setup is passed instead
                // of SingleProcess.
                return@withLock status(
                    client,
                    NotificationProcessSetup.MultipleProcesses,
                    roomId,
                    eventId,
                )
            } finally {
                // Runs on every path, including the return inside try and a throwing
                // restoreSession, so the short-lived client always releases the store.
                client.close()
            }
        }
    }

    /** NotificationItem for one event; the notification client is closed afterwards. */
    private suspend fun status(
        client: Client,
        setup: NotificationProcessSetup,
        roomId: String,
        eventId: String,
    ): NotificationStatus {
        val notificationClient = client.notificationClient(setup)
        try {
            return notificationClient.getNotification(roomId, eventId)
        } finally {
            notificationClient.close()
        }
    }

    /**
     * Filtered-out and redacted events stay silent. Room and sender names
     * come from the rust SDK; the literals are fallbacks for when none was
     * sent, and the bodies of non-text kinds.
     */
    private fun describe(fetched: Fetched?): Shown? = when (val status = fetched?.status) {
        is NotificationStatus.EventFilteredOut,
        is NotificationStatus.EventRedacted,
            -> null
        is NotificationStatus.Event -> {
            val item = status.item
            if (item == null) {
                Shown(PushTexts.APP, PushTexts.NEW_MESSAGE, sender = "", group = false)
            } else {
                // Blank names count as missing, the same as null.
                val roomTitle = item.roomInfo.displayName?.takeIf { it.isNotBlank() } ?: PushTexts.APP
                val sender = item.senderInfo.displayName?.takeIf { it.isNotBlank() } ?: PushTexts.SENDER
                // DMs are titled by the sender, group rooms by the room name.
                val dm = item.roomInfo.isDm || item.roomInfo.isDirect
                val title = if (dm) sender else roomTitle
                when (val event = item.event) {
                    is NotificationEvent.Timeline -> {
                        val timelineEvent = event.event
                            ?: return Shown(title, PushTexts.INVITE, sender, group = !dm)
                        val message = try {
                            timelineEvent.content()
                        } catch (e: Throwable) {
                            android.util.Log.i("A6Push", "custom or unsupported event: not announced")
                            // content() throws for custom or unsupported event types. Those stay
                            // silent rather than posting a generic line.
                            return null
                        }
                        val content = (message as? TimelineEventContent.MessageLike)?.content
                        // Text bodies are quoted only for events sent
                        // encrypted on the wire.
                        val encrypted = fetched?.encrypted == true
                        android.util.Log.i(
                            "A6Push",
                            "event kind=${content?.javaClass?.simpleName ?: message.javaClass.simpleName} wireEncrypted=$encrypted",
                        )
                        if (content is MessageLikeEventContent.RoomEncrypted) {
                            // Not decrypted: the push stays generic.
                            Shown(title, PushTexts.NEW_MESSAGE, sender, group = !dm)
                        } else {
                            val messageType = (content as? MessageLikeEventContent.RoomMessage)?.messageType
                                ?: return null
                            val raw = when (messageType) {
                                is MessageType.Image -> PushTexts.PHOTO
                                is MessageType.Video -> PushTexts.VIDEO
                                is MessageType.Audio ->
                                    if (messageType.content.voice != null) PushTexts.VOICE else PushTexts.AUDIO
                                is MessageType.File -> PushTexts.FILE
                                is MessageType.Text ->
                                    if (encrypted) messageType.content.body else PushTexts.NEW_MESSAGE
                                is MessageType.Notice ->
                                    if (encrypted) messageType.content.body else PushTexts.NEW_MESSAGE
                                is MessageType.Emote ->
                                    if (encrypted) messageType.content.body else PushTexts.NEW_MESSAGE
                                else -> PushTexts.NEW_MESSAGE
                            }
                            // One line: collapse whitespace runs and cap at
                            // 300 characters.
                            val oneLine = Regex("\\s+").replace(raw, " ").trim().take(300)
                            // A body that is only whitespace falls back to the generic line.
                            Shown(title, oneLine.ifBlank { PushTexts.NEW_MESSAGE }, sender, group = !dm)
                        }
                    }
                    // Anything but a timeline event is announced as an invite.
                    else -> Shown(
                        title,
                        PushTexts.INVITE,
                        sender,
                        group = !dm,
                    )
                }
            }
        }
        else -> Shown(PushTexts.APP, PushTexts.NEW_MESSAGE, sender = "", group = false)
    }

    private const val CHANNEL_ID = "messages"

    /**
     * Per-room message history shown in the MessagingStyle, capped to the
     * latest entries and dropped by cancel/cancelAll.
     */
    private val history = mutableMapOf<String, MutableList<NotificationCompat.MessagingStyle.Message>>()

    private fun ensureChannel(context: Context) {
        // Channels exist only from API 26. Below that, CHANNEL_ID is accepted and unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        // An existing channel is left as it is, so settings the user changed are kept.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                PushTexts.CHANNEL,
                NotificationManager.IMPORTANCE_HIGH,
            ),
        )
    }

    /** POST_NOTIFICATIONS on 33+, and the app's own switch in the panel. */
    private fun allowed(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** Tap target: the room's deep link when a link prefix is known, else the launcher. */
    private fun open(context: Context, roomId: String): PendingIntent {
        val prefix = PushStore.linkPrefix(context)
        val intent = if (prefix != null) {
            // setPackage keeps the deep link inside this app.
            Intent(Intent.ACTION_VIEW, Uri.parse(prefix + Uri.encode(roomId)))
                .setPackage(context.packageName)
        } else {
            // Throws when the package has no launcher activity.
            requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName))
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        return PendingIntent.getActivity(
            context,
            roomId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /** The app's notification_icon drawable, or the launcher icon without one. */
    private fun smallIcon(context: Context): Int {
        val resolved = context.resources.getIdentifier(
            "notification_icon", "drawable", context.packageName,
        )
        // getIdentifier returns 0 when no such drawable exists.
        return if (resolved != 0) resolved else context.applicationInfo.icon
    }

    /**
     * One shade entry per room, updated in place: a second notify() with
     * the same tag and id replaces instead of stacking.
     */
    fun show(context: Context, roomId: String, fetched: Fetched?) {
        // A null result returns before the history append, so silent events never show up in a
        // room's history.
        val shown = describe(fetched) ?: return
        if (!allowed(context)) return
        ensureChannel(context)

        // The generic line is the lock-screen (public) version; the private
        // row carries the content.
        val generic = PushTexts.NEW_MESSAGE
        val me = Person.Builder().setName(PushTexts.YOU).build()
        val messages = synchronized(history) {
            val room = history.getOrPut(roomId) { mutableListOf() }
            room.add(
                NotificationCompat.MessagingStyle.Message(
                    shown.text,
                    System.currentTimeMillis(),
                    Person.Builder()
                        .setName(if (shown.group) shown.sender else shown.title).build(),
                ),
            )
            // Keeps the newest 6. A 7th message drops the oldest one.
            while (room.size > 6) room.removeAt(0)
            // Copied so the style is built outside the lock while other calls keep changing the
            // room's list.
            room.toList()
        }
        val style = NotificationCompat.MessagingStyle(me).setGroupConversation(shown.group)
        if (shown.group) style.setConversationTitle(shown.title)
        messages.forEach(style::addMessage)

        val publicVersion = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context))
            .setContentTitle(PushTexts.APP)
            .setContentText(generic)
            .build()
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(smallIcon(context))
            .setColor(0xFF3390EC.toInt())
            .setStyle(style)
            .setContentTitle(shown.title)
            .setContentText(shown.text)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setAutoCancel(true)
            .setContentIntent(open(context, roomId))
            .build()

        // notify is reached on 33+ only with POST_NOTIFICATIONS granted at this point.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationManagerCompat.from(context).notify(TAG, roomId.hashCode(), notification)
    }

    /** Drops the room's history and its shade entry. */
    fun cancel(context: Context, roomId: String) {
        // The next message for this room starts a fresh history.
        synchronized(history) { history.remove(roomId) }
        // The tag and id match show(), so only this room's entry is removed.
        NotificationManagerCompat.from(context).cancel(TAG, roomId.hashCode())
    }

    /** Drops every room's history and all of the app's notifications. */
    fun cancelAll(context: Context) {
        synchronized(history) { history.clear() }
        // Clears every notification of the app, not just those under TAG.
        NotificationManagerCompat.from(context).cancelAll()
    }
}
