package app.welvabex

import android.net.ConnectivityManager
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.core.view.children
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.module.http.HttpRequestUtil
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RouteMapTest {
    /**
     * Order 0 runs before the activity rule, so the store singleton is cleared before the new
     * activity opens it.
     */
    @get:Rule(order = 0) val fresh = FreshStore()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * Looked up on every use, so it resolves against the current activity.
     */
    private val store get() = TrackStore.get(app.activity)

    /** Moves, a two-minute stop at the third point, moves on. */
    private fun walk(t: Long, minute: Long = 60_000) = listOf(.0, .002, .004, .004, .004, .006, .008)
        .mapIndexed { i, d -> sample(t + i * minute, 31.23 + d, 121.47 + d) }

    /**
     * A Sample's position as a lat-to-lon pair, the same shape the map helpers return, so lists of
     * them compare directly.
     */
    private val Sample.at get() = lat to lon

    /**
     * Depth-first over the view tree, returning the first MapView found or null; view() throws if
     * the screen shows none.
     */
    private fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::find)
    private fun view() = find(app.activity.window.decorView)!!

    private fun map(): MapLibreMap {
        var map: MapLibreMap? = null
        // getMapAsync only posts its callback to the main looper, so the looper must be idled
        // before map is read.
        view().getMapAsync { map = it }
        shadowOf(Looper.getMainLooper()).idle()
        return map!!
    }

    /**
     * Throws if the style has not loaded yet or no source has this id.
     */
    private fun MapLibreMap.features(id: String) = style!!.getSourceAs<GeoJsonSource>(id)!!.features
    private fun MapLibreMap.at(id: String) = features(id).map { (it.geometry() as Point).run { latitude() to longitude() } }
    private fun MapLibreMap.lines(id: String) = features(id).map { f -> (f.geometry() as LineString).coordinates().map { it.latitude() to it.longitude() } }
    private fun MapLibreMap.target() = cameraPosition.target.run { latitude to longitude }
    private fun button(label: String) = app.onNode(hasText(label) and hasClickAction())

    private fun touch(vararg at: Pair<Float, Float>) {
        at.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == at.lastIndex) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
            view().dispatchTouchEvent(MotionEvent.obtain(0, i * 10L, action, x, y, 0))
        }
        app.waitForIdle()
    }

    /**
     * Each move is 30 by 20 pixels, meant to pass the touch slop and start a pan; the last point
     * is repeated so the second step is still a MOVE and the UP adds no distance.
     */
    private fun pan() = touch(100f to 100f, 130f to 120f, 160f to 140f, 160f to 140f)

    private fun openDetail(id: Long) {
        button("历史").performClick()
        app.onNodeWithTag("track-$id").performClick()
        app.waitForIdle()
    }

    @Test fun detailMap() {
        val points = walk(System.currentTimeMillis() - 310_000)
        val id = store.start()
        points.take(6).forEach { store.add(id, it) }
        // The photo is taken between the sixth and seventh samples, so the map is expected to pin
        // it at points[5].
        val photo = store.preparePhoto(id)
        writeJpeg(store.photoFile(photo.id))
        store.completePhoto(photo.id, true)
        store.add(id, points[6])
        store.finish()
        openDetail(id)
        val map = map()
        // The photo's image reaches the style asynchronously; the feature checks wait until it is
        // there.
        app.waitUntil(5_000) { map.style?.getImage("photo-${photo.id}") != null }
        assertEquals(listOf(points.map { it.at }), map.lines("route"))
        assertEquals(listOf(points[0].at), map.at("start"))
        assertEquals(listOf(points[6].at), map.at("end"))
        // Only one stop: points 2 to 4 share a position for two minutes, and the stop is pinned
        // where it began.
        assertEquals(listOf(points[2].at), map.at("stops"))
        assertEquals(listOf(points[5].at), map.at("photos"))
        assertEquals("photo-${photo.id}", map.features("photos").single().getStringProperty("image"))
        val fitted = map.cameraPosition
        // The fitted camera must be closer than zoom 12 and project every sample inside the view's
        // pixel bounds.
        assertTrue(fitted.zoom > 12 && points.all {
            map.projection.toScreenLocation(LatLng(it.lat, it.lon)).run { x in 0f..view().width * 1f && y in 0f..view().height * 1f }
        })

        pan()
        assertNotEquals(fitted, map.cameraPosition)
        button("查看全程").performClick()
        app.waitForIdle()
        // CameraPosition is a data class, so the button must restore exactly the fitted target and
        // zoom.
        assertEquals(fitted, map.cameraPosition)

        val at = map.projection.toScreenLocation(LatLng(points[5].lat, points[5].lon))
        touch(at.x to at.y, at.x to at.y)
        app.onNodeWithText("给照片写两句…").assertExists()
        button("取消").performClick()

        val cm = app.activity.getSystemService(ConnectivityManager::class.java)
        // Reports the active network as lost to every registered callback, playing a device going
        // offline.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(cm.activeNetwork!!) }
        app.onNodeWithText("当前离线，底图可能不完整").assertExists()
    }

    @Test fun seekDrawsWalkedLineAndCursorUntilReplayEnds() {
        val id = store.start()
        // A one-millisecond step puts all seven samples within 6 ms of the trip start.
        val points = walk(store.state.value.active!!.started, 1)
        points.forEach { store.add(id, it) }
        // A note at the third sample's time; tapping it later seeks replay there.
        store.saveNote(id, "路口", points[2].time)
        Thread.sleep(10)
        store.finish()
        openDetail(id)
        val map = map()
        app.onNode(hasScrollAction()).performScrollToNode(hasText("路口"))
        app.onNodeWithText("路口").performClick()
        button("取消").performClick()
        // After seeking to the note, the walked line runs from the start through points[2], where
        // the cursor sits.
        assertEquals(listOf(points.take(3).map { it.at }), map.lines("walked"))
        assertEquals(listOf(points[2].at), map.at("cursor"))
        app.onNode(hasScrollAction()).performScrollToNode(hasText("退出回放"))
        button("退出回放").performClick()
        app.waitForIdle()
        // Leaving replay must leave both sources present but empty.
        assertEquals(emptyList<Any>(), map.features("walked") + map.features("cursor"))
    }

    @Test fun mapFailureShowsUntilALoadSucceeds() {
        openDetail(store.trip(*walk(1_000).toTypedArray()))
        HttpRequestUtil.reportFailure("https://tiles/1.pbf", "timeout")
        app.onNodeWithText("底图加载失败：timeout").assertExists()
        // A success for the same URL clears the banner.
        HttpRequestUtil.reportSuccess("https://tiles/1.pbf")
        app.onNodeWithText("底图加载失败：timeout").assertDoesNotExist()
    }

    @Test fun recordingFollowsNewPointsUntilPanned() {
        val points = walk(System.currentTimeMillis())
        val id = store.start()
        button("继续查看").performClick()
        // Waiting after each add lets the camera follow each new point in turn.
        points.take(3).forEach { store.add(id, it); app.waitForIdle() }
        val map = map()
        assertEquals(points[2].at, map.target())
        pan()
        val panned = map.cameraPosition
        // After a pan, new samples must leave the camera where the user put it.
        store.add(id, points[5])
        app.waitForIdle()
        assertEquals(panned, map.cameraPosition)
        // Following resumes with the next sample, which also brings back the whole-route button.
        button("回到轨迹").performClick()
        store.add(id, points[6])
        app.waitForIdle()
        app.onNodeWithText("查看全程").assertExists()
        assertEquals(points[6].at, map.target())
    }
}
