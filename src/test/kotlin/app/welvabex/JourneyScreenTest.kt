/*
 * Drives MainActivity through its Compose semantics tree and checks the results against the shared
 * TrackStore. It covers notes while recording, photo descriptions, map replay, the detail figures
 * and export choices, the sampling settings sheet, and back navigation. Trips are put straight
 * into the store, and openDetail then reaches them through the history list. Outcomes are read
 * back from store.state, from started-activity intents, or from the map's cursor GeoJSON source.
 * The FreshStore rule wraps the activity rule, so every test begins from its fresh state before
 * the activity launches.
 */
package app.welvabex

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.core.view.children
import androidx.lifecycle.Lifecycle
import androidx.test.espresso.Espresso
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Point
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JourneyScreenTest {
    /**
     * Order 0 makes this the outer rule. JUnit sets it up before the order 1 activity rule
     * launches MainActivity and tears it down after.
     */
    @get:Rule(order = 0) val fresh = FreshStore()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, not a stored field, because app.activity only exists once the activity rule has
     * run.
     */
    private val store get() = TrackStore.get(app.activity)

    private fun button(label: String) = app.onNode(hasText(label) and hasClickAction())
    /**
     * onNode needs exactly one scrollable node on screen. Substring matching lets callers pass
     * part of a row, such as the note text or the photo label alone.
     */
    private fun scrollTo(text: String) = app.onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))

    /**
     * Goes through the history list to the row tagged track-<id>. waitForIdle lets the detail
     * screen compose before the caller scrolls or asserts.
     */
    private fun openDetail(id: Long) {
        button("历史").performClick()
        app.onNodeWithTag("track-$id").performClick()
        app.waitForIdle()
    }

    /** A finished trip whose points lie within its own start and end, a millisecond apart. */
    private fun shortTrip(): Pair<Long, List<Sample>> {
        val id = store.start()
        val t = store.state.value.active!!.started
        // Three samples at started+0, +1 and +2 ms with latitudes 31.230, 31.231 and 31.232, so
        // replay has a distinct first and last point.
        val points = (0..2).map { sample(t + it, 31.23 + it * .001, 121.47) }
        points.forEach { store.add(id, it) }
        // Sleeping pushes the finish time at least 10 ms past started, and so past the last sample
        // at started+2, keeping every point inside the trip.
        Thread.sleep(10)
        store.finish()
        return id to points
    }

    /**
     * Returns the latitudes of the features in the style's cursor source. The MapView is found by
     * a depth-first walk from the decor view, taking the first one met.
     */
    private fun cursor(): List<Double> {
        fun find(v: View): MapView? = v as? MapView ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull { find(it) }
        var map: MapLibreMap? = null
        find(app.activity.window.decorView)!!.getMapAsync { map = it }
        // getMapAsync answers through the main looper. Idling it runs the callback, so map is set
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        return map!!.style!!.getSourceAs<GeoJsonSource>("cursor")!!.features.map { (it.geometry() as Point).latitude() }
    }

    @Test fun noteWhileRecording() {
        store.start()
        button("继续查看").performClick()
        button("记一笔").performClick()
        button("保存").performClick()
        app.onNodeWithText("请写下 1–2000 字的笔记").assertExists()
        app.onNode(hasSetTextAction()).performTextInput("桂花开了")
        button("保存").performClick()
        scrollTo("桂花开了")
        app.onNodeWithText("桂花开了", substring = true).performClick()
        app.onNode(hasSetTextAction()).performTextReplacement("桂花开了，很香")
        button("保存").performClick()
        app.waitForIdle()
        assertEquals(listOf("桂花开了，很香"), store.state.value.notes.map { it.text })
        scrollTo("桂花开了，很香")
    }

    @Test fun describePhoto() {
        val id = store.start()
        val photo = store.preparePhoto(id)
        writeJpeg(store.photoFile(photo.id))
        store.completePhoto(photo.id, true)
        store.finish()
        openDetail(id)
        scrollTo("   照片")
        app.onNodeWithText("   照片", substring = true).performClick()
        app.onNode(hasSetTextAction()).performTextInput("湖边的老柳树")
        button("保存").performClick()
        app.waitForIdle()
        assertEquals("湖边的老柳树", store.state.value.photos.single().description)
        scrollTo("湖边的老柳树")
    }

    @Test fun replayMovesCursorAndPauses() {
        val (id, points) = shortTrip()
        openDetail(id)
        // With auto-advance off, animation time moves only through advanceTimeBy, so each cursor
        // read follows a known amount of frame time.
        app.mainClock.autoAdvance = false
        fun press(label: String, millis: Long) { button(label).performClick(); app.waitForIdle(); app.mainClock.advanceTimeBy(millis) }
        press("回放", 32)
        button("暂停").assertExists()
        assertEquals(listOf(points[0].lat), cursor())
        press("暂停", 1_000)
        assertEquals(listOf(points[0].lat), cursor())
        press("回放", 32)
        // Dropping to STARTED takes the activity out of resumed. A further second of frame time
        // must then leave the cursor on the first point, and 回放 is offered again afterwards.
        app.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        app.mainClock.advanceTimeBy(1_000)
        assertEquals(listOf(points[0].lat), cursor())
        app.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // After resuming, one second of frame time carries the replay to points[2], and the button
        // reads 回放 again at the end.
        press("回放", 1_000)
        assertEquals(listOf(points[2].lat), cursor())
        button("回放").assertExists()
    }

    @Test fun detailShowsFiguresTimelineAndExport() {
        val id = store.start()
        val t = System.currentTimeMillis() - 600_000
        // Six readings a minute apart climb 0.009° of latitude, about 1.00 km at roughly 111 km
        // per degree. The readings at 120, 180 and 240 s share one position, giving the 2 minute
        // stop. The segment 1 reading at 360 s gives the one signal break counted in the summary.
        listOf(0 to .0, 60 to .003, 120 to .006, 180 to .006, 240 to .006, 300 to .009)
            .forEach { (s, d) -> store.add(id, sample(t + s * 1000L, 31.0 + d, 121.0)) }
        store.add(id, sample(t + 360_000, 31.009, 121.0, segment = 1))
        val photo = store.preparePhoto(id)
        writeJpeg(store.photoFile(photo.id))
        store.completePhoto(photo.id, true)
        store.saveNote(id, "看见白鹭", t + 90_000)
        store.finish()
        openDetail(id)
        // The summary line is matched by its start and its end only; the part between them is left
        // open.
        app.onNode(hasText("1.00 公里 · ", true) and hasText(" · 1 处停留 · 信号中断 1 次", true)).assertExists()
        // Each timeline row is scrolled to in turn, and scrollTo fails if any of them is absent.
        listOf("出发", "停留 2 分钟", "看见白鹭", "   照片", "结束").forEach(::scrollTo)
        val picked = listOf("仅轨迹 GPX", "旅程与照片 ZIP").map {
            button("导出").performClick()
            button(it).performClick()
            // Each choice launches a create-document request. Its action, MIME type and suggested
            // title are collected; the title is welvabex-<id> with a .gpx or .zip ending.
            shadowOf(app.activity).nextStartedActivityForResult.intent.run { listOf(action, type, getStringExtra(Intent.EXTRA_TITLE)) }
        }
        assertEquals(listOf(listOf(Intent.ACTION_CREATE_DOCUMENT, "application/gpx+xml", "welvabex-$id.gpx"),
            listOf(Intent.ACTION_CREATE_DOCUMENT, "application/zip", "welvabex-$id.zip")), picked)
    }

    @Test fun settingsSavedLockedWhileRecordingAndAbout() {
        button("设置").performClick()
        // Picks a 10 s interval and 5 m distance, then reopens the sheet to see they were kept and
        // stored as SamplingSettings(10, 5).
        button("10 秒").performClick()
        button("5 米").performClick()
        button("完成").performClick()
        button("设置").performClick()
        button("10 秒").assertIsSelected()
        button("5 米").assertIsSelected()
        button("3 秒").assertIsNotSelected()
        assertEquals(SamplingSettings(10, 5), SamplingSettings.load(app.activity))
        button("完成").performClick()
        store.start()
        button("设置").performClick()
        // While a recording is active the options are shown disabled, alongside the explanation
        // below.
        button("30 秒").assertIsNotEnabled()
        button("0 米").assertIsNotEnabled()
        app.onNodeWithText("正在记录，结束本次记录后才能修改设置。").assertExists()
        // The about view replaces the settings sheet instead of stacking on it, since 记录设置 is gone
        // while it is open.
        button("关于与致谢").performClick()
        app.onNodeWithText("记录设置").assertDoesNotExist()
        app.onNodeWithText("WelvaBex · 遛弯日志").assertExists()
        button("关闭").performClick()
        app.onNodeWithText("WelvaBex · 遛弯日志").assertDoesNotExist()
    }

    @Test fun backClosesRowMenuThenLeadsHome() {
        val (id, _) = shortTrip()
        button("历史").performClick()
        // Swiping the row left reveals its delete control. The first back press must close only
        // that, leaving the history list in place.
        app.onNodeWithTag("track-$id").performTouchInput { swipeLeft() }
        app.onNodeWithTag("delete-$id").assertExists()
        Espresso.pressBack()
        app.onNodeWithTag("delete-$id").assertDoesNotExist()
        app.onNodeWithTag("track-$id").performClick()
        button("返回").performClick()
        app.onNodeWithTag("track-$id").performClick()
        // Back walks from detail to the 我的轨迹 list, then to home with 开始记录.
        Espresso.pressBack()
        app.onNodeWithText("我的轨迹").assertExists()
        Espresso.pressBack()
        button("开始记录").assertExists()
    }
}
