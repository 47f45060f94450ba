/*
 * Runs the track export off the main thread and keeps busy true while it runs. Success or any
 * exception ends as a notice message for the user.
 */
package app.welvabex

import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun finishExport(
    exportBundle: Boolean,
    busy: MutableState<Boolean>,
    store: TrackStore,
    activity: MainActivity,
    uri: Uri,
    exportId: MutableState<Long?>,
    notice: MutableState<String?>,
) {
    busy.value = true
    try {
        withContext(Dispatchers.IO) {
            exportTrack(store, activity, uri, exportId, exportBundle)
        }
        notice.value = if (exportBundle) "旅程与照片已导出" else "GPX 已导出（不包含照片）"
    } catch (error: Exception) {
        notice.value = "导出未完成：${error.localizedMessage}"
    } finally {
        // This is cleared in finally, so the busy flag resets on both success and failure.
        busy.value = false
    }
}
