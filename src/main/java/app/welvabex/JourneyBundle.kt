/*
 * Exports one track as a ZIP holding a JSON manifest, the GPX track, a readme and the photo JPEGs.
 * write first drops pending photos and fails before writing anything if a kept photo's file is
 * missing. It then builds the manifest from this track's notes and the kept photos, and streams
 * each entry into the caller's output. Entries are opened and closed one after another, so each
 * must be closed before the next starts.
 */
package app.welvabex

import java.io.OutputStream
import java.io.StringWriter
import java.time.Instant
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

import org.json.JSONArray
import org.json.JSONObject

internal object JourneyBundle {
    fun write(output: OutputStream, track: Track, points: List<Sample>, photos: List<TripPhoto>, store: TrackStore) {
        val exportedPhotos = photos.filter { !it.pending }
        // check throws IllegalStateException before the ZIP stream exists, so the output receives
        // nothing when a file is absent.
        check(exportedPhotos.all { store.photoFile(it.id).isFile }) { "部分照片文件缺失，请先检查照片" }

        val manifest =
            JSONObject()
                .put("format", "welvabex-journey")
                .put("version", "0.1-draft")
                .put("track", "track.gpx")
                .put("coordinateSystem", "WGS84")
                .put("notes", JSONArray(store.state.value.notes.filter { it.trackId == track.id }.map { note ->
                    JSONObject()
                        .put("id", note.id)
                        .put("time", Instant.ofEpochMilli(note.time).toString())
                        .put("text", note.text)
                        .put("location", note.location?.let {
                            JSONObject()
                                .put("lat", it.lat)
                                .put("lon", it.lon)
                                .put("sampleTime", Instant.ofEpochMilli(it.time).toString())
                                .put("accuracyMeters", it.accuracy)
                                .put("source", "nearest-track-sample")
                        } ?: JSONObject.NULL)
                }))
                .put("photos", JSONArray(exportedPhotos.map { photo ->
                    JSONObject()
                        .put("id", photo.id)
                        .put("file", "photos/${photo.id}.jpg")
                        .put("description", photo.description)
                        .put("time", Instant.ofEpochMilli(photo.time).toString())
                        .put("timeSource", photo.timeSource)
                        .put("location", photo.location?.let {
                            JSONObject()
                                .put("lat", it.lat)
                                .put("lon", it.lon)
                                .put("sampleTime", Instant.ofEpochMilli(it.time).toString())
                                .put("accuracyMeters", it.accuracy)
                                .put("source", "nearest-track-sample")
                        } ?: JSONObject.NULL)
                }))

        // use closes the ZipOutputStream on exit, which writes the archive directory and also
        // closes the caller's stream.
        ZipOutputStream(output).use { zip ->
            zip.write("manifest.json", manifest.toString(2))
            zip.write("track.gpx", StringWriter().also { Gpx.write(it, track, points) }.toString())
            zip.write(
                "README.txt",
                """
                WelvaBex journey draft 0.1
                track.gpx: GPX 1.1, WGS84.
                manifest.json: photo paths relative to this ZIP root, UTC timestamps.
                Photo locations are nearest recorded fixes within 30 seconds and 50m reported accuracy; null means unknown.
                Time source exif or camera-launch-estimate. Photos retain their original metadata.
                This is an app draft, not a standardized Track Bundle.
                """.trimIndent() + "\n",
            )
            exportedPhotos.forEach { photo ->
                zip.putNextEntry(ZipEntry("photos/${photo.id}.jpg"))
                // Photo bytes are copied unchanged, and only the file stream is closed, leaving
                // zip open for the next entry.
                store.photoFile(photo.id).inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
    }

    private fun ZipOutputStream.write(name: String, text: String) {
        putNextEntry(ZipEntry(name))
        // Kotlin's toByteArray encodes as UTF-8 by default.
        write(text.toByteArray())
        closeEntry()
    }
}
