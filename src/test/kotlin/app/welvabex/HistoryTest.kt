/*
 * Robolectric tests of the history list, the route covers, deletion and both exports, driven
 * through MainActivity's UI, plus rule tests that call the store, the GPX writer, the bundle
 * writer and the journey analysis directly. The FreshStore rule is ordered outside the activity
 * rule, so it runs before the activity starts. Trips come from the walk helper below, from the
 * trip helper, or from points placed by whole seconds. Document pickers are answered through
 * Robolectric's activity and content resolver shadows, and exported files land in the activity's
 * cache directory.
 */
package app.welvabex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performCustomAccessibilityActionWithLabel
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.StringReader
import java.io.StringWriter
import java.time.Instant
import java.text.SimpleDateFormat
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.w3c.dom.Element
import org.xml.sax.InputSource

private val now = System.currentTimeMillis()
/**
 * Three points 0.001° of latitude apart, about 111 m each; the third comes 190 s after the second
 * and in segment 1, so the route is two segments of 2 and 1 points.
 */
private val route = arrayOf(sample(now, 30.0, 120.0), sample(now + 10_000, 30.001, 120.0), sample(now + 200_000, 30.002, 120.0, segment = 1))

/** A trip with one photo (and a note if given), finished unless open. */
private fun TrackStore.walk(vararg points: Sample, note: String? = null, open: Boolean = false): Pair<Long, String> {
    // Points go in first, then one photo is prepared, written as a JPEG and completed, so every
    // walk has exactly one photo; the note is timed at the shared now.
    val id = start()
    points.forEach { add(id, it) }
    val photo = preparePhoto(id).id
    writeJpeg(photoFile(photo))
    completePhoto(photo, true)
    note?.let { saveNote(id, it, now) }
    // With open true the track is left recording, which the delete test needs.
    if (!open) finish()
    return id to photo
}

/**
 * Namespace awareness is what fills namespaceURI on the parsed root.
 */
private fun gpx(text: String) = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }.newDocumentBuilder()
    .parse(InputSource(StringReader(text))).documentElement

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    @get:Rule(order = 0) val fresh = FreshStore()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each use looks the store up through the current activity.
     */
    private val store get() = TrackStore.get(app.activity)

    /**
     * Matches the text node under the row's test tag that contains 个点, the row's line with point
     * and photo counts.
     */
    private fun row(id: Long) = app.onNode(hasAnyAncestor(hasTestTag("track-$id")) and hasText("个点", substring = true))

    private fun history() = app.onNode(hasText("历史") and hasClickAction()).performClick()

    /**
     * Goes from the main screen through history to the trip's detail and picks a menu item, which
     * leaves the app's picker request pending.
     */
    private fun exportMenu(id: Long, item: String) {
        history()
        app.onNodeWithTag("track-$id").performClick()
        app.onNode(hasText("导出") and hasClickAction()).performClick()
        app.onNodeWithText(item).performClick()
    }

    /** Plays the picker: a document backed by the file, or cancel for null. */
    private fun pick(file: File?): Intent {
        // Takes the activity the app started for a result, so it must follow an export choice. A
        // content URI named after the file is backed by a stream into that file, and the result is
        // OK with that URI, or cancelled with no data when the file is null. The launched intent
        // is returned so its suggested title can be checked.
        val started = shadowOf(app.activity).nextStartedActivityForResult
        val uri = file?.let { Uri.parse("content://documents/${it.name}") }
        uri?.let { shadowOf(app.activity.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) } }
        shadowOf(app.activity).receiveResult(started.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, uri?.let { Intent().setData(it) })
        app.waitForIdle()
        return started.intent
    }

    /**
     * Polls up to 5 s for the text to appear anywhere on screen.
     */
    private fun awaitText(text: String) = app.waitUntil(5_000) { app.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun historyListsTripsNewestFirstAndOpensDetail() {
        history()
        app.onNodeWithText("暂无轨迹").assertExists()
        // older has two points and no photo; newer is made second with one point and one photo,
        // and must sit above it.
        val older = store.trip(route[0], route[1])
        val newer = store.walk(route[0]).first
        app.onNodeWithText("暂无轨迹").assertDoesNotExist()
        val top = { id: Long -> app.onNodeWithTag("track-$id").fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top(newer) < top(older))
        val date = trackDate(store.state.value.tracks.first { it.id == older })
        row(older).assertTextContains(date).assertTextContains("2 个点 · 0 张照片", substring = true)
        row(newer).assertTextContains("1 个点 · 1 张照片", substring = true)
        val cover = hasTestTag("route-cover-$older") and hasContentDescription("路线概览，绿色起点，橙色终点")
        app.waitUntil(5_000) { app.onAllNodes(cover, true).fetchSemanticsNodes().isNotEmpty() }
        app.onNodeWithTag("track-$older").performClick()
        // Two points 0.001° apart, about 111 m, show as 0.11 公里 in the detail summary.
        app.onNodeWithText("0.11 公里", substring = true).assertExists()
    }

    /**
     * Native graphics mode makes drawing produce real pixels, which the pixel count below reads.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun coverDrawsRouteLineAndBothEndDots() {
        val id = store.trip(*route)
        history()
        val cover = hasTestTag("route-cover-$id") and hasContentDescription("路线概览，绿色起点，橙色终点")
        app.waitUntil(5_000) { app.onAllNodes(cover, true).fetchSemanticsNodes().isNotEmpty() }
        // Window bounds match the coordinates of the decor view's bitmap drawn below.
        val box = app.onNode(cover, true).fetchSemanticsNode().boundsInWindow
        val view = app.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val colors = (box.left.toInt() until box.right.toInt()).flatMap { x -> (box.top.toInt() until box.bottom.toInt()).map { bitmap.getPixel(x, it) } }
        // The route line with its start dot, and the orange end dot.
        assertTrue(colors.count { it == 0xFF245B45.toInt() } > 20 && 0xFFC77845.toInt() in colors)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test fun swipeOrActionRevealsDeleteWhoseDialogDeletesAll() {
        // The deleted trip has points, a photo file and a note, so all three can be checked gone;
        // kept is a second trip that must remain.
        val (id, photo) = store.walk(*route, note = "看见白鹭")
        val kept = store.walk(route[0]).first
        history()
        // The accessibility action opens the same dialog as the swipe; cancelling must leave the
        // trip in place.
        row(kept).performCustomAccessibilityActionWithLabel("删除轨迹")
        app.onNode(hasText("取消") and hasAnyAncestor(isDialog())).performClick()
        app.onNodeWithText("删除轨迹").assertDoesNotExist()
        // The swipe reveals the delete-$id button, which opens the dialog again.
        app.onNodeWithTag("track-$id").performTouchInput { swipeLeft() }
        app.onNodeWithTag("delete-$id").performClick()
        app.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        // Deletion is awaited through the store's state before the checks.
        app.waitUntil(5_000) { store.state.value.tracks.none { it.id == id } }
        val state = store.state.value
        assertTrue(store.points(id).isEmpty() && state.photos.none { it.trackId == id } && state.notes.none { it.trackId == id })
        assertFalse(store.photoFile(photo).exists())
        assertEquals(listOf(kept), state.tracks.map { it.id })
        app.onNodeWithTag("track-$id").assertDoesNotExist()
    }

    @Test fun gpxExportWritesPickedDocumentCancelWritesNothing() {
        val id = store.trip(*route)
        val file = File(app.activity.cacheDir, "out.gpx")
        exportMenu(id, "仅轨迹 GPX")
        // Cancelling must show no 提示 dialog and write nothing; the detail screen stays, so the
        // menu is opened again directly.
        pick(null)
        app.onNodeWithText("提示").assertDoesNotExist()
        app.onNode(hasText("导出") and hasClickAction()).performClick()
        app.onNodeWithText("仅轨迹 GPX").performClick()
        assertEquals("welvabex-$id.gpx", pick(file).getStringExtra(Intent.EXTRA_TITLE))
        awaitText("GPX 已导出（不包含照片）")
        val root = gpx(file.readText())
        assertEquals("http://www.topografix.com/GPX/1/1" to "1.1", root.namespaceURI to root.getAttribute("version"))
        val segments = root.getElementsByTagName("trkseg")
        // The route's segments 0, 0, 1 become two trkseg elements of 2 and 1 points.
        assertEquals(listOf(2, 1), (0 until segments.length).map { (segments.item(it) as Element).getElementsByTagName("trkpt").length })
    }

    @Test fun zipExportWritesBundle() {
        val (id, photo) = store.walk(*route)
        val file = File(app.activity.cacheDir, "out.zip")
        exportMenu(id, "旅程与照片 ZIP")
        assertEquals("welvabex-$id.zip", pick(file).getStringExtra(Intent.EXTRA_TITLE))
        awaitText("旅程与照片已导出")
        ZipFile(file).use { zip ->
            assertEquals(setOf("manifest.json", "track.gpx", "README.txt", "photos/$photo.jpg"), zip.entries().toList().map { it.name }.toSet())
            val read = { name: String -> zip.getInputStream(zip.getEntry(name)).readBytes() }
            assertTrue(read("photos/$photo.jpg").contentEquals(store.photoFile(photo).readBytes()))
            assertEquals("photos/$photo.jpg", JSONObject(String(read("manifest.json"))).getJSONArray("photos").getJSONObject(0)["file"])
            // All three points are in track.gpx across both segments.
            assertEquals(3, gpx(String(read("track.gpx"))).getElementsByTagName("trkpt").length)
        }
    }
}

@RunWith(RobolectricTestRunner::class)
class HistoryRulesTest {
    @get:Rule val fresh = FreshStore()
    /**
     * Built from the application context, so no activity is started for these tests.
     */
    private val store by lazy { TrackStore.get(ApplicationProvider.getApplicationContext()) }
    private val t = 1_700_000_000_000L
    /**
     * Places a point s whole seconds after t, with 5 m accuracy and segment 0 unless given.
     */
    private fun at(s: Int, lat: Double = 30.0, acc: Float = 5f, seg: Int = 0) = sample(t + s * 1000L, lat, 120.0, acc, seg)

    @Test fun gpxValidityAndWriting() {
        val ok = sample(t, 30.0, 120.0)
        // Longitude 180 and a missing accuracy are still valid.
        assertTrue(Gpx.isValid(ok) && Gpx.isValid(ok.copy(lon = 180.0, accuracy = null)))
        // Each copy breaks one rule: zero time, latitude or longitude out of range, a NaN or
        // infinite value, or negative accuracy.
        assertTrue(listOf(ok.copy(time = 0), ok.copy(lat = 90.5), ok.copy(lon = -180.5), ok.copy(lat = Double.NaN), ok.copy(accuracy = -1f),
            ok.copy(speed = Float.NaN), ok.copy(mslAltitude = Double.POSITIVE_INFINITY), ok.copy(ellipsoidAltitude = Double.NaN))
            .none { Gpx.isValid(it) })
        val track = Track(1, t, t + 1, "complete", 4)
        val text = StringWriter().also {
            // Segments 1, 1, 2, 1 give three trkseg elements, so a return to segment 1 after 2
            // opens a new one rather than joining the first.
            Gpx.write(it, track, listOf(ok.copy(lat = 1.0E-5, lon = 180.0, mslAltitude = 12.5, segment = 1), ok.copy(segment = 1), ok.copy(segment = 2), ok.copy(segment = 1)))
        }.toString()
        assertEquals(3, gpx(text).getElementsByTagName("trkseg").length)
        // The expected text has the latitude with six decimals, longitude 180 written as -180.0,
        // and elevation from mslAltitude.
        assertTrue(text.contains("<trkpt lat=\"0.000010\" lon=\"-180.0\"><ele>12.5</ele><time>2023-11-14T22:13:20Z</time>"))
        assertFalse(StringWriter().also { Gpx.write(it, track, emptyList()) }.toString().contains("trkseg"))
    }

    @Test fun bundleManifestTimeSourcesAndMissingFiles() {
        val start = System.currentTimeMillis()
        val id = store.start()
        store.add(id, route[0].copy(time = start))
        val exif = store.preparePhoto(id).id
        // 20 s before the start lies within the minute allowed before the camera request, so the
        // EXIF time is kept; it is expected cut to whole seconds, as the EXIF stamp holds none.
        val shot = start - 20_000
        writeJpeg(store.photoFile(exif), SimpleDateFormat("yyyy:MM:dd HH:mm:ss").format(shot))
        store.completePhoto(exif, true)
        // This photo has no EXIF date, so it falls back to its request time.
        val plain = store.preparePhoto(id)
        writeJpeg(store.photoFile(plain.id))
        store.completePhoto(plain.id, true)
        // The note comes 600 s after the only point and is expected with a null location.
        store.saveNote(id, "远处", start + 600_000)
        // A third photo is prepared but never completed, and the manifest lists only two.
        store.preparePhoto(id)
        store.finish()
        val track = store.state.value.tracks.single()
        val zip = ByteArrayOutputStream().also { JourneyBundle.write(it, track, store.points(id), store.state.value.photos, store) }
        val manifest = ZipInputStream(zip.toByteArray().inputStream()).let { it.nextEntry; JSONObject(it.reader().readText()) }
        val photos = manifest.getJSONArray("photos")
        val (a, b) = listOf(0, 1).map { photos.getJSONObject(it) }
        assertEquals(listOf(2, exif, "exif", Instant.ofEpochMilli(shot / 1000 * 1000).toString(), plain.id, "camera-launch-estimate", Instant.ofEpochMilli(plain.requestedAt).toString()),
            listOf(photos.length(), a["id"], a["timeSource"], a["time"], b["id"], b["timeSource"], b["time"]))
        assertEquals(30.0, a.getJSONObject("location").getDouble("lat"), 0.0)
        val note = manifest.getJSONArray("notes").getJSONObject(0)
        assertTrue(note["text"] == "远处" && note.isNull("location"))
        // With one listed photo's file gone, writing must fail with IllegalStateException and
        // leave the output empty.
        store.photoFile(exif).delete()
        val out = ByteArrayOutputStream()
        assertTrue(runCatching { JourneyBundle.write(out, track, emptyList(), store.state.value.photos, store) }.exceptionOrNull() is IllegalStateException)
        assertEquals(0, out.size())
    }

    @Test fun deleteRefusesRecordingTrackAndKeepsItsPhotos() {
        val (done, donePhoto) = store.walk(*route)
        val (id, photo) = store.walk(route[0], open = true)
        // Deleting a recording track is refused with this message, and its photo file, point and
        // photo row stay.
        assertEquals("请先结束记录，再删除轨迹", runCatching { store.delete(id) }.exceptionOrNull()?.message)
        assertTrue(store.photoFile(photo).exists() && store.points(id).size == 1 && store.state.value.photos.any { it.id == photo })
        store.delete(done)
        // Deleting the finished trip removes only its own photo file.
        assertTrue(!store.photoFile(donePhoto).exists() && store.photoFile(photo).exists())
        assertEquals("照片已保存", store.state.value.message)
    }

    @Test fun journeyDistanceStopsGapsAndPositions() {
        // One degree of latitude on the equator is about 111,195 m, checked within 1 m.
        assertEquals(111_195.0, Journey.distance(sample(t, 0.0, 0.0), sample(t, 1.0, 0.0)), 1.0)
        // Still for 120 s near the start, then moving; 220 s pass between 180 and 400, and the
        // last point opens segment 1.
        val walk = listOf(at(0), at(60), at(120, 30.0001), at(180, 30.001), at(400, 30.002), at(410, 30.003, seg = 1))
        val analysis = Journey.analyze(walk)
        assertEquals(Journey.distance(walk[0], walk[3]), analysis.distanceMeters, 0.01)
        // The test expects one stop from 0 to 120 s at the first point and two gaps, with only the
        // legs up to walk[3] counted in the distance.
        assertEquals(listOf(Stop(t, t + 120_000, walk[0])) to 2, analysis.stops to analysis.gaps)
        // A 40 m reading inside the still stretch leaves no stop.
        assertTrue(Journey.analyze(listOf(at(0), at(60, acc = 40f), at(120), at(180))).stops.isEmpty())
        val fixes = listOf(at(0), at(20, acc = 60f), at(40), at(200))
        val pos = { s: Int -> Journey.positionAt(fixes, t + s * 1000L) }
        // Readings at 0, 20 (60 m accuracy), 40 and 200 s; the expected positions for each queried
        // second are listed in order.
        assertEquals(listOf(null, fixes[0], fixes[0], null, null, fixes[3], fixes[3], null), listOf(pos(-1), pos(0), pos(10), pos(25), pos(45), pos(200), pos(230), pos(231)))
        val photo = { s: Int -> Journey.photoPosition(fixes, t + s * 1000L) }
        assertEquals(listOf(fixes[0], fixes[0], fixes[2], null), listOf(photo(12), photo(20), photo(30), photo(100)))
    }
}
