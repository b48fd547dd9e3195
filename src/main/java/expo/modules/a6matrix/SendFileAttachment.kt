/*
 * Reads a file or content URI into memory and sends it as an attachment to the open room's
 * timeline, holding the module mutex until the upload finishes. The room is checked first, then
 * the bytes are read under a size cap. The declared message type is matched against the MIME type
 * before the SDK attachment kind is built and sent.
 */
package expo.modules.a6matrix

import android.net.Uri
import java.io.ByteArrayOutputStream
import kotlin.text.Regex
import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.AttachmentKind
import org.matrix.rustcomponents.sdk.AudioInfo
import org.matrix.rustcomponents.sdk.FileInfo
import org.matrix.rustcomponents.sdk.ImageInfo
import org.matrix.rustcomponents.sdk.UploadParameters
import org.matrix.rustcomponents.sdk.UploadSource
import org.matrix.rustcomponents.sdk.VideoInfo

internal suspend fun A6MatrixModule.sendFileAttachment(
  roomId: String,
  uri: String,
  mime: String,
  msgtype: String,
  name: String
) = mutex.withLock {
  verifiedRoom(roomId)
  require(activeRoom == roomId) { "Чат закрыт" }
  val parsed = Uri.parse(uri)
  require(parsed.scheme == "file" || parsed.scheme == "content") { "Недопустимый файл" }
  // Drops MIME parameters and normalises case, so "Image/PNG; x=y" becomes "image/png" for the
  // checks, while the unmodified mime is still passed into the info objects.
  val type = mime.substringBefore(';').trim().lowercase()
  val bytes = context().contentResolver.openInputStream(parsed)!!.use { stream ->
    ByteArrayOutputStream().also { output ->
      val buffer = ByteArray(8192)
      while (true) {
        val read = stream.read(buffer)
        if (read < 0) break
        // The cap is checked before each write, so the buffer never exceeds 20 MiB, and a file of
        // exactly 20 MiB is accepted.
        require(output.size() + read <= 20 * 1024 * 1024) { "Максимальный размер файла — 20 МБ." }
        output.write(buffer, 0, read)
      }
    }.toByteArray()
  }
  val attachment = when (msgtype) {
    "m.image" -> {
      // Only these five image subtypes pass as m.image.
      require(type.matches(Regex("image/(png|jpeg|gif|webp|avif)"))) { "Тип вложения не совпадает с файлом" }
      AttachmentKind.Image(ImageInfo(null, null, mime, bytes.size.toULong(), null, null, null, null, null), null)
    }
    "m.video" -> {
      require(type.startsWith("video/")) { "Тип вложения не совпадает с файлом" }
      AttachmentKind.Video(VideoInfo(null, null, null, mime, bytes.size.toULong(), null, null, null, null), null)
    }
    "m.audio" -> {
      require(type.startsWith("audio/")) { "Тип вложения не совпадает с файлом" }
      AttachmentKind.Audio(AudioInfo(null, bytes.size.toULong(), mime, null))
    }
    "m.file" -> AttachmentKind.File(FileInfo(mime, bytes.size.toULong(), null, null, null))
    else -> error("Неизвестный тип вложения")
  }
  // Throws IllegalStateException if no timeline is set; the upload name is cut to 200 characters.
  val handle = checkNotNull(timeline).sendAttachment(
    UploadParameters(UploadSource.Data(bytes, name.take(200)), null, null, null, null),
    attachment
  )
  // Suspends until sending completes, still holding the mutex.
  handle.join()
}
