// Stand-in for the Matrix Rust SDK (in-memory, against the stand-in homeserver): media sources, uploads and downloads.
package org.matrix.rustcomponents.sdk

import java.io.File
import java.time.Duration
import org.json.JSONObject

/** Where a message's media lives: the JSON of its encrypted file, as the event carries it. */
class MediaSource internal constructor(private val json: String) {
  fun toJson(): String = json

  internal fun uri(): String? = runCatching {
    val root = JSONObject(json)
    root.optJSONObject("file")?.optString("url")?.takeIf { it.isNotEmpty() } ?: root.optString("url").takeIf { it.isNotEmpty() }
  }.getOrNull()
}

class MediaFileHandle internal constructor(private val bytes: ByteArray) {
  fun persist(path: String): Boolean = runCatching { File(path).writeBytes(bytes) }.isSuccess

  fun close() {}
}

data class ImageInfo(
  val height: ULong?,
  val width: ULong?,
  val mimetype: String?,
  val size: ULong?,
  val thumbnailMimetype: String?,
  val thumbnailSize: ULong?,
  val thumbnailSource: MediaSource?,
  val blurhash: String?,
  val isAnimated: Boolean?,
)

data class VideoInfo(
  val duration: Duration?,
  val height: ULong?,
  val width: ULong?,
  val mimetype: String?,
  val size: ULong?,
  val thumbnailMimetype: String?,
  val thumbnailSize: ULong?,
  val thumbnailSource: MediaSource?,
  val blurhash: String?,
)

data class AudioInfo(val duration: Duration?, val size: ULong?, val mimetype: String?, val extra: String?)

data class FileInfo(
  val mimetype: String?,
  val size: ULong?,
  val thumbnailMimetype: String?,
  val thumbnailSize: ULong?,
  val thumbnailSource: MediaSource?,
)

sealed class UploadSource {
  class Data(val bytes: ByteArray, val filename: String) : UploadSource()
}

data class UploadParameters(
  val source: UploadSource,
  val caption: String?,
  val formattedCaption: String?,
  val mentions: List<String>?,
  val inReplyTo: String?,
)

sealed class AttachmentKind {
  data class Image(val info: ImageInfo, val thumbnail: UploadSource?) : AttachmentKind()

  data class Video(val info: VideoInfo, val thumbnail: UploadSource?) : AttachmentKind()

  data class Audio(val info: AudioInfo) : AttachmentKind()

  data class File(val info: FileInfo) : AttachmentKind()

  data class Voice(val info: AudioInfo, val waveform: List<Float>) : AttachmentKind()
}

/** The upload of one attachment; join() waits until it is sent or failed. */
class SendAttachmentJoinHandle internal constructor(private val send: () -> Unit) {
  /**
   * join() does the whole upload and the send on the calling thread, and nothing happens before it
   * is called; the SDK starts the upload as soon as sendAttachment returns, and join only waits
   * for it to finish.
   */
  fun join() = send()
}
