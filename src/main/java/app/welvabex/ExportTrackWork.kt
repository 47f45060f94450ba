/*
 * Writes one finished track to a user-chosen document, either as a bundle with its matching photos
 * or as plain UTF-8 GPX text.
 */
package app.welvabex

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.io.BufferedWriter
import java.io.OutputStreamWriter

internal fun exportTrack(
    store: TrackStore,
    activity: MainActivity,
    uri: Uri,
    exportId: MutableState<Long?>,
    exportBundle: Boolean,
) {
    val state = store.state.value
    val track = state.tracks.firstOrNull { row -> row.id == exportId.value }
        ?: error("轨迹不存在")
    // A track still recording is refused with an exception before anything is written.
    check(track.status != "recording")
    val points = store.points(track.id)
    // "wt" truncates any existing content, and a null stream becomes an error for the caller to
    // report.
    activity.contentResolver.openOutputStream(uri, "wt")?.use { output ->
        if (exportBundle) {
            val photos = store.state.value.photos.filter { row -> row.trackId == track.id }
            JourneyBundle.write(output, track, points, photos, store)
        } else {
            BufferedWriter(OutputStreamWriter(output, Charsets.UTF_8)).use { writer ->
                Gpx.write(writer, track, points)
            }
        }
    } ?: error("无法打开文件")
}
