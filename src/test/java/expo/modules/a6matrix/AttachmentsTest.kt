/*
 * Tests attachment sending and downloading by calling the module's JavaScript-named functions:
 * alice sends into the shared room and bob's view of the arrival is read through seen. Test files
 * are written under the app cache and passed as file URIs. Recordings go under cacheDir/Audio,
 * with a duration registered in Robolectric's MediaMetadataRetriever shadow. Each refusal is
 * checked by its exact message, taken through failure.
 */
package expo.modules.a6matrix

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import expo.modules.kotlin.ModuleHost
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class AttachmentsTest : TwoAccounts() {
  private fun file(name: String, bytes: ByteArray, dir: File = context.cacheDir): String =
    Uri.fromFile(File(dir.apply { mkdirs() }, name).apply { writeBytes(bytes) }).toString()

  /** A recording in cacheDir/Audio that MediaMetadataRetriever reads as [ms] long. */
  private fun recording(ms: Long, name: String = "recording-$ms.m4a", bytes: ByteArray = byteArrayOf(1, 2, 3)): String {
    val uri = file(name, bytes, File(context.cacheDir, "Audio"))
    // The duration is registered under the file's canonical path, not the URI path string.
    ShadowMediaMetadataRetriever.addMetadata(File(Uri.parse(uri).path!!).canonicalPath, METADATA_KEY_DURATION, "$ms")
    return uri
  }

  private fun ModuleHost.sendFile(uri: String, name: String, mime: String, msgtype: String) =
    callBlocking("sendFile", room, uri, name, mime, msgtype)

  @Test
  fun sendFileShowsEachKindWithSizeAndMimeOnTheOtherSide() {
    // File i holds 10 + i bytes, so sizes 10 through 13 tell the four sends apart.
    val kinds = listOf("m.image" to "image/png", "m.video" to "video/mp4", "m.audio" to "audio/ogg", "m.file" to "application/pdf")
    kinds.forEachIndexed { i, (msgtype, mime) -> alice.sendFile(file("f$i", ByteArray(10 + i)), "f$i", mime, msgtype) }
    val content = Uri.parse("content://files/doc")
    // The content URI is backed by a 7-byte stream on the shadow resolver, which covers a non-file
    // scheme that is accepted.
    shadowOf(context.contentResolver).registerInputStream(content, ByteArrayInputStream(ByteArray(7)))
    alice.sendFile(content.toString(), "doc.txt", "text/plain", "m.file")
    // Only m.audio maps to kind "audio" and the rest to "file". Sizes arrive as Doubles, so f2 is
    // expected as ["audio", "audio", 12.0, "audio/ogg", true].
    val expected = kinds.mapIndexed { i, (msgtype, mime) ->
      listOf(if (msgtype == "m.audio") "audio" else "file", msgtype.removePrefix("m."), 10.0 + i, mime, true)
    } + listOf(listOf("file", "file", 7.0, "text/plain", true))
    (List(4) { "f$it" } + "doc.txt").zip(expected).forEach { (name, want) ->
      assertEquals(want, listOf("kind", "mediaKind", "mediaSize", "mediaMime", "downloadAllowed").map(bob.seen(name)::get))
    }
  }

  @Test
  fun sendFileRefusesAMismatchedTypeAnOversizedFileAndAnotherScheme() {
    val png = file("a.png", ByteArray(5))
    // Each pair pairs a msgtype with a mime of another kind, or an svg image, and all three give
    // the same message.
    for ((mime, msgtype) in listOf("image/svg+xml" to "m.image", "audio/ogg" to "m.video", "video/mp4" to "m.audio")) {
      assertEquals("Тип вложения не совпадает с файлом", failure { alice.sendFile(png, "a", mime, msgtype) }.message)
    }
    // setLength makes a file one byte over 20 MiB without writing its contents.
    val big = File(context.cacheDir, "big").apply { RandomAccessFile(this, "rw").use { it.setLength(20L * 1024 * 1024 + 1) } }
    assertEquals("Максимальный размер файла — 20 МБ.", failure { alice.sendFile(Uri.fromFile(big).toString(), "big", "application/zip", "m.file") }.message)
    assertEquals("Недопустимый файл", failure { alice.sendFile("https://matrix.example/a.png", "a", "image/png", "m.image") }.message)
  }

  @Test
  fun sendVoiceMessageArrivesAsVoiceWithItsDuration() {
    alice.callBlocking("sendVoiceMessage", room, recording(1500), listOf(0.0, 0.5, 1.0))
    val seen = bob.seen("Голосовое сообщение.m4a")
    assertEquals(listOf("audio", true, 1500.0), listOf("kind", "voice", "audioDuration").map(seen::get))
  }

  @Test
  fun sendVoiceMessageRefusesEachInvalidRecording() {
    fun refused(uri: String, waveform: List<Double> = emptyList()) =
      failure { alice.callBlocking("sendVoiceMessage", room, uri, waveform) }.message
    // A content URI is refused with its own message rather than the unavailable one below.
    assertEquals("Некорректный файл записи", refused("content://audio/recording-1.m4a"))
    val audio = File(context.cacheDir, "Audio")
    // These four are a file outside Audio, a name without the recording- prefix, an mp3, and a
    // path that does not exist.
    for (elsewhere in listOf(
      file("recording-1.m4a", byteArrayOf(1)),
      recording(1000, "take-1.m4a"), recording(1000, "recording-1.mp3"), Uri.fromFile(File(audio, "recording-none.m4a")).toString(),
    )) assertEquals("Файл записи недоступен", refused(elsewhere))
    // The same size message covers both an empty file and one byte over 5 MiB.
    assertEquals("Запись должна быть меньше 5 МБ", refused(recording(1000, "recording-empty.m4a", ByteArray(0))))
    assertEquals("Запись должна быть меньше 5 МБ", refused(recording(1000, "recording-big.m4a", ByteArray(5 * 1024 * 1024 + 1))))
    // 400 ms passes the duration check below and 301 000 ms reaches the closed-room check, so only
    // these two neighbours are refused.
    for (ms in listOf(399L, 301_001L)) assertEquals("Запишите от 1 секунды до 5 минут", refused(recording(ms)))
    // A 400 ms recording is used so that only the levels can fail: 65 entries, below 0, above 1,
    // or NaN.
    for (waveform in listOf(List(65) { 0.5 }, listOf(-0.1), listOf(1.1), listOf(Double.NaN))) {
      assertEquals("Некорректные уровни записи", refused(recording(400), waveform))
    }
    alice.callBlocking("closeRoom", room)
    // Once the room is closed, even a valid recording fails with the message of a bare require.
    assertEquals("Failed requirement.", refused(recording(301_000)))
  }

  @Test
  fun downloadFileWritesTheSentBytesUnderTheCache() {
    val bytes = ByteArray(3000) { it.toByte() }
    alice.sendFile(file("report.pdf", bytes), "report.pdf", "application/pdf", "m.file")
    // downloadFile returns a file URI string; its path is what the next two checks read.
    val path = Uri.parse(bob.callBlocking("downloadFile", room, bob.seen("report.pdf")["id"]) as String).also { assertEquals("file", it.scheme) }.path!!
    assertEquals(File(context.cacheDir, "a6-downloads").canonicalFile, File(path).canonicalFile.parentFile)
    assertArrayEquals(bytes, File(path).readBytes())
  }

  @Test
  fun downloadFileRefusesAMessageWithoutMediaAndARoomThatIsNotOpen() {
    // A plain text message has no media, so its download is blocked with the safety message.
    alice.sent("just text")
    assertEquals(
      "Безопасность вложения не подтверждена. Скачивание заблокировано",
      failure { bob.callBlocking("downloadFile", room, bob.seen("just text")["id"]) }.message,
    )
    alice.sendFile(file("a.bin", ByteArray(4)), "a.bin", "application/octet-stream", "m.file")
    val id = bob.seen("a.bin")["id"]
    // The attachment exists, but after closeRoom the download fails on a bare requirement.
    bob.callBlocking("closeRoom", room)
    assertEquals("Failed requirement.", failure { bob.callBlocking("downloadFile", room, id) }.message)
  }
}
