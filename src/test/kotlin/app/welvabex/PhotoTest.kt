/*
 * Tests taking and keeping photos during a walk. PhotoTest runs the whole activity with a
 * RecordingService built by Robolectric and feeds GPS readings through the shadow LocationManager.
 * It plays the system camera by answering the image capture request that ShadowActivity records,
 * then reads photo state from TrackStore and from the map's photos source. PhotoRulesTest calls
 * PhotoMedia and TrackStore.completePhoto directly to check the capture time window, the
 * readability check and the refusal of half-written files. The file-level helpers format EXIF
 * times and clear TrackStore's static instance.
 */
package app.welvabex

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * EXIF date text holds whole seconds in local time with no zone. This helper uses the default zone
 * and drops milliseconds, so callers pass whole-second times to compare exactly.
 */
private fun exifDate(time: Long) = DateTimeFormatter.ofPattern("yyyy:MM:dd HH:mm:ss").format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))

/**
 * Nulls TrackStore's private static instance field by reflection, so the next TrackStore.get loads
 * the store again from its files, as the interrupted-recording test shows.
 */
private fun killStore() = TrackStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

@RunWith(RobolectricTestRunner::class)
class PhotoTest {
    @get:Rule(order = 0) val fresh = FreshStore()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val store get() = TrackStore.get(app.activity)
    private val camera get() = shadowOf(app.activity)

    /** Robolectric gives each test a new files folder, but FileProvider keeps the roots it read first in a static cache. */
    @Before fun forgetPhotoRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    /** A walk the host's service is recording, opened from the home screen. */
    private fun recording() {
        // Robolectric records startService calls without running them. So once fine location is
        // granted, the service is created here and given start id 1.
        shadowOf(app.activity.application).grantPermissions(ACCESS_FINE_LOCATION)
        Robolectric.buildService(RecordingService::class.java).create().startCommand(0, 1)
        app.onNode(hasText("继续查看") and hasClickAction()).performClick()
    }

    private fun feed(lat: Double, time: Long) {
        // Three seconds of looper time pass before each reading, spacing them in elapsed time. The
        // reading's wall time comes from the caller, while elapsedRealtimeNanos is the current
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 116.4; accuracy = 5f; this.time = time; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }

    /** Taps 拍照 and plays the camera: writes a JPEG to the uri it was given and answers OK, or cancels. */
    private fun shoot(exif: String?, ok: Boolean = true): String {
        app.onNode(hasText("拍照") and hasClickAction()).performClick()
        // The capture intent may be launched after the click returns, so this waits for
        // ShadowActivity to record it.
        app.waitUntil(timeoutMillis = 5_000) { camera.peekNextStartedActivityForResult() != null }
        val request = camera.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        if (ok) {
            val taken = File(app.activity.cacheDir, "taken.jpg").also { writeJpeg(it, exif) }
            // Copies the JPEG into the uri the app put in EXTRA_OUTPUT, writing through the
            // content resolver as a camera app would.
            app.activity.contentResolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!)!!.use { it.write(taken.readBytes()) }
        }
        // Read before the result arrives. Exactly one photo must be pending, and single throws
        // otherwise.
        val id = store.state.value.photos.single { it.pending }.id
        camera.receiveResult(request, if (ok) Activity.RESULT_OK else Activity.RESULT_CANCELED, Intent())
        // Returns only once the result has been handled and no photo is pending, whether the photo
        // was kept or dropped.
        app.waitUntil(timeoutMillis = 5_000) { store.state.value.photos.none { it.pending } }
        return id
    }

    private fun mapPhotoIds(): List<String> {
        fun View.map(): MapView? = this as? MapView ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).map() } }
        var ids = emptyList<String>()
        // Idling before and after lets the style load and then runs the getMapAsync callback. That
        // callback fills ids with each feature's photoId property.
        app.waitForIdle()
        app.activity.window.decorView.map()!!.getMapAsync { map ->
            ids = map.style!!.getSourceAs<GeoJsonSource>("photos")!!.features.map { it.getStringProperty("photoId") }
        }
        app.waitForIdle()
        return ids
    }

    @Test fun photoWhileRecording() {
        // Whole seconds, since exifDate cannot carry milliseconds.
        val base = System.currentTimeMillis() / 1000 * 1000
        recording()
        feed(39.90, base - 20_000)
        feed(39.91, base - 2_000)
        // EXIF says base-19 s, which is 1 s after the reading at base-20 s and 17 s before the one
        // at base-2 s. The photo takes that time with source exif and gets latitude 39.90.
        val withExif = shoot(exifDate(base - 19_000)).let { id -> store.state.value.photos.single { it.id == id } }
        assertEquals(Triple("exif", base - 19_000, 39.90), Triple(withExif.timeSource, withExif.capturedAt, withExif.location?.lat))
        assertEquals(listOf(withExif.id), mapPhotoIds())
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("${clockTime(withExif.time)}   照片"))

        // Without EXIF the capture time falls back to requestedAt with source
        // camera-launch-estimate, and the latitude is 39.91 from the later reading.
        val plain = shoot(null).let { id -> store.state.value.photos.single { it.id == id } }
        assertEquals(Triple("camera-launch-estimate", plain.requestedAt, 39.91), Triple(plain.timeSource, plain.capturedAt, plain.location?.lat))
    }

    @Test fun cancelledOrMissingCamera() {
        recording()
        // A cancelled capture leaves neither a file nor a photo entry.
        assertFalse(store.photoFile(shoot(null, ok = false)).exists())
        assertTrue(store.state.value.photos.isEmpty())

        // checkActivities makes Robolectric throw when no activity resolves an intent. The camera
        // launch then fails, and the app must show its message without adding a photo.
        shadowOf(app.activity.application).checkActivities(true)
        app.onNode(hasText("拍照") and hasClickAction()).performClick()
        app.waitUntil(timeoutMillis = 5_000) { app.onAllNodes(hasText("无法打开系统相机，请确认手机已安装相机应用。")).fetchSemanticsNodes().isNotEmpty() }
        assertTrue(store.state.value.photos.isEmpty())
    }

    @Test fun pendingPhotoAfterProcessDeath() {
        // A pending photo with a complete JPEG, left behind when the store is cleared.
        val kept = store.preparePhoto(store.start())
        writeJpeg(store.photoFile(kept.id))
        killStore()
        app.activityRule.scenario.recreate()
        app.onNodeWithText("有一张照片未完成").assertExists()
        app.onNode(hasText("保留照片") and hasClickAction()).performClick()
        app.waitUntil(timeoutMillis = 5_000) { store.state.value.photos.none { it.pending } }
        // Keeping the photo completes it, and the recording it belonged to now reads as
        // interrupted.
        assertEquals("interrupted", store.state.value.tracks.single().status)
        assertTrue(store.photoFile(kept.id).exists())

        // A second pending photo whose file holds only text. Choosing 放弃 must delete that file and
        // its entry while the kept photo stays.
        val dropped = store.preparePhoto(store.start())
        store.photoFile(dropped.id).writeText("partial")
        app.onNode(hasText("放弃") and hasClickAction()).performClick()
        app.waitUntil(timeoutMillis = 5_000) { store.state.value.photos.size == 1 }
        assertEquals(kept.id, store.state.value.photos.single().id)
        assertFalse(store.photoFile(dropped.id).exists())
    }
}

@RunWith(RobolectricTestRunner::class)
class PhotoRulesTest {
    @get:Rule val fresh = FreshStore()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val file = File(context.cacheDir, "photo.jpg")

    @Test fun captureTimeSources() {
        // requested is 10 s before now. The cases show EXIF is accepted from 60 s before requested
        // to 60 s after now: now-70 s (requested-60 s) and now+60 s are kept. One second further
        // either way, or no EXIF at all, falls back to requested.
        val now = 1_760_000_000_000L
        val requested = now - 10_000
        fun source(exif: Long?) = writeJpeg(file, exif?.let(::exifDate)).let { PhotoMedia.captureTime(file, requested, now) }
        assertEquals(now - 70_000 to "exif", source(now - 70_000))
        assertEquals(now + 60_000 to "exif", source(now + 60_000))
        assertEquals(requested to "camera-launch-estimate", source(now - 71_000))
        assertEquals(requested to "camera-launch-estimate", source(now + 61_000))
        assertEquals(requested to "camera-launch-estimate", source(null))
    }

    @Test fun readableNeedsTheScanEnd() {
        writeJpeg(file, exifDate(0))
        val whole = file.readBytes()
        assertTrue(PhotoMedia.readable(file))
        val thumbnailEnd = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), 0, 4, 0xFF.toByte(), 0xD9.toByte())
        // The copy keeps the first two bytes, inserts thumbnailEnd, then adds the rest without the
        // original last two bytes. readable must reject it even though thumbnailEnd's bytes appear
        // early in the file.
        file.writeBytes(whole.copyOf(2) + thumbnailEnd + whole.copyOfRange(2, whole.size - 2))
        assertFalse(PhotoMedia.readable(file))
    }

    @Test fun completePhotoRefusesPartialFile() {
        val store = TrackStore.get(context)
        val photo = store.preparePhoto(store.start())
        val target = store.photoFile(photo.id)
        writeJpeg(target)
        val whole = target.readBytes()
        // Truncated to half, as if the camera were still writing. Completing must throw and keep
        // the photo pending, then succeed once the whole file is back.
        target.writeBytes(whole.copyOf(whole.size / 2))
        val refused = assertThrows(IllegalStateException::class.java) { store.completePhoto(photo.id, true) }
        assertEquals("照片尚未保存完整，可以重试或放弃", refused.message)
        assertTrue(store.state.value.photos.single().pending)
        target.writeBytes(whole)
        store.completePhoto(photo.id, true)
        assertFalse(store.state.value.photos.single().pending)
    }
}
