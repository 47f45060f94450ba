/*
 * Loads a photo bitmap, giving null instead of throwing when loading fails.
 */
package app.welvabex

import android.graphics.Bitmap
import java.io.File

internal suspend fun loadPhotoBitmap(file: File): Bitmap? =
    runCatching { PhotoMedia.bitmap(file) }.getOrNull()
