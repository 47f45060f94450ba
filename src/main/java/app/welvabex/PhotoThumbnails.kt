/*
 * Builds a map from photo id to marker bitmap for photos that are not pending and have a location,
 * taking bitmaps from the shared LruCache before decoding new ones.
 */
package app.welvabex

import android.graphics.Bitmap
import android.util.LruCache
import java.io.File

internal fun photoThumbnails(
    photos: List<TripPhoto>,
    photoFile: (TripPhoto) -> File?,
    thumbnails: LruCache<String, Bitmap>,
): Map<String, Bitmap> = photos
    .filter { it.pending.not() && it.location != null }
    .mapNotNull { photo ->
        val file = photoFile(photo) ?: return@mapNotNull null
        // The key includes modification time and size, so a replaced file misses the cache rather
        // than showing a stale bitmap.
        val key = "${file.path}:${file.lastModified()}:${file.length()}"
        val cached = thumbnails.get(key)
            ?: photoMarkerBitmap(file)?.also { thumbnails.put(key, it) }
        cached?.let { photo.id to it }
    }
    .toMap()
