package app.welvabex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.max

/**
 * Reads the photo files the camera writes: completeness, capture time and decoded bitmaps.
 */
object PhotoMedia {
    /**
     * A JPEG counts as whole once its scan data is followed by the end marker; other non-empty
     * files once their size can be decoded. Headers are skipped by their lengths, so the end
     * marker of an embedded thumbnail does not count.
     */
    fun readable(file: File): Boolean = runCatching {
        val bytes = file.readBytes()
        if (bytes.size < 4) return@runCatching false
        if (bytes[0] != 0xFF.toByte() || bytes[1] != 0xD8.toByte()) return@runCatching size(file) != null
        var i = 2
        while (i + 3 < bytes.size && bytes[i] == 0xFF.toByte()) {
            if (bytes[i + 1] == 0xDA.toByte()) return@runCatching (i until bytes.size - 1).any { bytes[it] == 0xFF.toByte() && bytes[it + 1] == 0xD9.toByte() }
            i += 2 + ((bytes[i + 2].toInt() and 0xFF) shl 8 or (bytes[i + 3].toInt() and 0xFF))
        }
        false
    }.getOrDefault(false)

    /**
     * The EXIF original date counts only between a minute before the camera was opened and a
     * minute after now; without an EXIF offset it is read in the phone's time zone.
     */
    fun captureTime(file: File, requestedAt: Long, now: Long): Pair<Long, String> {
        val exif = exif(file)
        val time = runCatching {
            val local = LocalDateTime.parse(exif!!.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL)!!.trim(), DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss"))
            val zone = exif.getAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL)?.let { ZoneOffset.of(it.trim()) } ?: ZoneId.systemDefault()
            local.atZone(zone).toInstant().toEpochMilli()
        }.getOrNull()
        return if (time != null && time in requestedAt - 60_000..now + 60_000) time to "exif"
        else requestedAt to "camera-launch-estimate"
    }

    /**
     * Decodes at the smallest power-of-two sample that keeps the longer side at least maxSize,
     * turned upright by the EXIF orientation; null when the file is no image.
     */
    fun bitmap(file: File, maxSize: Int = 1600): Bitmap? {
        val (width, height) = size(file) ?: return null
        var sample = 1
        while (max(width, height) / (sample * 2) >= maxSize) sample *= 2
        val decoded = BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return null
        val degrees = when (exif(file)?.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> return decoded
        }
        return Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, Matrix().apply { postRotate(degrees) }, true)
            .also { if (it !== decoded) decoded.recycle() }
    }

    private fun size(file: File): Pair<Int, Int>? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        return if (bounds.outWidth > 0 && bounds.outHeight > 0) bounds.outWidth to bounds.outHeight else null
    }

    // Read from a buffered stream, so ExifInterface never seeks the file descriptor itself.
    private fun exif(file: File) = runCatching { file.inputStream().buffered().use { ExifInterface(it) } }.getOrNull()
}
