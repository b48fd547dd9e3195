/*
 * Sends a recorded voice clip from the app cache's Audio directory to the open room, holding the
 * module mutex throughout. The path, file size, duration and waveform are each validated before
 * the bytes are read and sent as a voice attachment.
 */
package expo.modules.a6matrix

import android.media.MediaMetadataRetriever
import android.net.Uri
import java.io.File
import java.time.Duration
import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.AttachmentKind
import org.matrix.rustcomponents.sdk.AudioInfo
import org.matrix.rustcomponents.sdk.UploadParameters
import org.matrix.rustcomponents.sdk.UploadSource

internal suspend fun A6MatrixModule.sendVoiceMessage(roomId: String, uri: String, waveform: List<Double>) =
  mutex.withLock {
    verifiedRoom(roomId)
    require(activeRoom == roomId)
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Некорректный файл записи" }
    // Canonical paths resolve ".." and symlinks, so the parent comparison below rejects files
    // outside the Audio directory.
    val candidate = File(requireNotNull(parsed.path)).canonicalFile
    val root = File(context().cacheDir, "Audio").canonicalFile
    require(
      candidate.parentFile == root && candidate.name.startsWith("recording-") &&
        candidate.extension == "m4a" && candidate.isFile
    ) { "Файл записи недоступен" }
    // Empty files fail; 5 MiB is allowed.
    require(candidate.length() in 1L..(5L * 1024 * 1024)) { "Запись должна быть меньше 5 МБ" }
    val duration = MediaMetadataRetriever().run {
      try {
        setDataSource(candidate.path)
        // A missing or unparseable duration becomes 0, which then fails the range check.
        extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
      }
      finally {
        release()
      }
    }
    // Duration is in milliseconds, so 350 fails and 400 passes.
    require(duration in 400..301000) { "Запишите от 1 секунды до 5 минут" }
    // NaN and infinities fail isFinite.
    require(waveform.size <= 64 && waveform.all { it.isFinite() && it >= 0.0 && it <= 1.0 }) {
      "Некорректные уровни записи"
    }
    val bytes = candidate.readBytes()
    val handle = checkNotNull(timeline).sendAttachment(
      UploadParameters(
        UploadSource.Data(bytes, "Голосовое сообщение.m4a"),
        null,
        null,
        null,
        null
      ),
      AttachmentKind.Voice(AudioInfo(Duration.ofMillis(duration), bytes.size.toULong(), "audio/mp4", null), waveform.map(Double::toFloat))
    )
    handle.join()
  }
