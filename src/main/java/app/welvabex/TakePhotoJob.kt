/*
 * Prepares a photo entry for a track off the main thread, then launches the camera with a content
 * URI for that entry's file. The entry's id is kept in cameraId while the camera is open. If the
 * launch fails, the entry is cancelled and cameraId is cleared again.
 */
package app.welvabex

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun takePhoto(
    launcher: ManagedActivityResultLauncher<Uri, Boolean>,
    activity: MainActivity,
    store: TrackStore,
    busy: MutableState<Boolean>,
    trackId: Long,
    cameraId: MutableState<String?>,
    notice: MutableState<String?>,
) {
    busy.value = true
    try {
        val photo = withContext(Dispatchers.IO) { preparePhoto(store, trackId) }
        cameraId.value = photo.id
        try {
            val uri = FileProvider.getUriForFile(activity, activity.packageName + ".photos", store.photoFile(photo.id))
            launcher.launch(uri)
        } catch (error: Exception) {
            // No camera could take the photo, so the prepared entry is released again.
            withContext(Dispatchers.IO) { cancelPhoto(store, photo) }
            cameraId.value = null
            notice.value = "无法打开系统相机，请确认手机已安装相机应用。"
        }
    } catch (error: Exception) {
        // This catches failures from preparing the entry or from cancelling it, and shows their
        // message as the notice.
        notice.value = error.localizedMessage
    } finally {
        busy.value = false
    }
}
