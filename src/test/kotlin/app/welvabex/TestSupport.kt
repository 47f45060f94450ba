package app.welvabex

import android.graphics.Bitmap
import android.media.ExifInterface
import java.io.File
import org.junit.rules.ExternalResource

/**
 * TrackStore is a process-wide singleton, while Robolectric gives every test a new application and
 * data folder: this rule, ordered before the activity's, lets the next TrackStore.get open a new one.
 */
class FreshStore : ExternalResource() {
    override fun before() {
        TrackStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

fun sample(time: Long, lat: Double, lon: Double, accuracy: Float? = 5f, segment: Int = 0) =
    Sample(time, lat, lon, segment, accuracy, null, null, null)

/** A finished trip, made through the store's own recording calls. */
fun TrackStore.trip(vararg points: Sample): Long {
    val id = start()
    points.forEach { add(id, it) }
    finish()
    return id
}

/** What a camera leaves behind: a whole JPEG, with the EXIF original date when one is given. */
fun writeJpeg(file: File, exifDate: String? = null) {
    file.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
    if (exifDate != null) ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, exifDate) }.saveAttributes()
}
