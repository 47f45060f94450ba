/*
 * Tests recording a walk. RecordingTest taps 开始记录, answers the permission request by calling
 * onRequestPermissionsResult itself, and takes the service intent the app asked the system to
 * start. Robolectric only records that request, so the test builds RecordingService with it and
 * sends later commands, such as the stop intent, by hand. GPS readings come from the shadow
 * LocationManager, and time moves by idling the main looper; the on-screen messages and TrackStore
 * are checked after each step. RecordingRulesTest checks SamplingGate, RecordingFeedback and
 * TrackStore directly, without the activity.
 */
package app.welvabex

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    @get:Rule(order = 0) val fresh = FreshStore()
    @get:Rule(order = 1) val app = createAndroidComposeRule<MainActivity>()
    private val store get() = TrackStore.get(app.activity)
    private val host get() = shadowOf(app.activity.application)

    /** Taps 开始记录 and answers the location request; returns the service the app asked to start. */
    @Suppress("DEPRECATION")
    private fun tapStart(granted: Boolean): Intent? {
        app.onNode(hasText("开始记录") and hasClickAction()).performClick()
        val request = shadowOf(app.activity).lastRequestedPermission
        if (granted) host.grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        val answer = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // Every requested permission gets the same answer. onRequestPermissionsResult is
        // deprecated, hence the suppression.
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { answer })
        app.waitForIdle()
        // Null when the app started no service, as happens after a refusal.
        return host.nextStartedService
    }

    /**
     * Builds and creates the service, then delivers the intent with start id 1.
     */
    private fun startService(intent: Intent) = Robolectric.buildService(RecordingService::class.java, intent).create().startCommand(0, 1)

    private fun feed(lat: Double, accuracy: Float = 5f) {
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 116.4; this.accuracy = accuracy
            // Wall time and elapsed time both come from the current clocks, so each reading is
            // current when it arrives.
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        app.waitForIdle()
    }

    private fun pass(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    @Test fun startRecordStop() {
        // A 3 s interval and a 5 m minimum distance, which the readings below are spaced to test.
        SamplingSettings(seconds = 3, meters = 5).save(app.activity)
        val service = startService(tapStart(granted = true)!!)
        app.waitForIdle()
        val id = store.state.value.active!!.id
        app.onNodeWithText("正在记录").assertExists()
        app.onNodeWithText("正在确定你的位置…").assertExists()
        // 35 s without a reading passes the 30 s point where the searching message changes.
        pass(35)
        app.onNodeWithText("仍在寻找位置，请到天空开阔的地方").assertExists()
        // A reading with 80 m accuracy only brings up the low accuracy message and stores no
        // point.
        feed(39.9, accuracy = 80f)
        app.onNodeWithText("定位精度较低，正在等待更准确的位置").assertExists()
        pass(3); feed(39.9)
        app.onNodeWithText("正在记录，锁屏后也会继续").assertExists()
        // 39.90001 is about 1 m from 39.9, under 5 m, so it is dropped. 39.9004 is about 44 m away
        // and is kept, leaving two points.
        pass(3); feed(39.90001)
        pass(3); feed(39.9004)
        assertEquals(listOf(39.9, 39.9004), store.points(id).map { it.lat })

        app.onNode(hasText("结束记录") and hasClickAction()).performClick()
        // The stop tap asks for another service start. Delivering that intent as start id 2
        // finishes the track with its two points.
        service.get().onStartCommand(host.nextStartedService, 0, 2)
        app.waitForIdle()
        val track = store.state.value.tracks.single()
        assertEquals("complete" to 2, track.status to track.count)
        app.onNodeWithText(trackDate(track)).assertExists()
        app.onNodeWithText("导出").assertExists()
    }

    @Test fun refusedPermission() {
        assertNull(tapStart(granted = false))
        app.onNodeWithText("请在系统设置中允许遛弯日志使用精确位置。").assertExists()
        assertTrue(store.state.value.tracks.isEmpty())
    }

    @Test fun locationOff() {
        // With GPS off, the service must stop itself before any track is created.
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val service = startService(tapStart(granted = true)!!)
        app.waitForIdle()
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertTrue(store.state.value.tracks.isEmpty())
        app.onNodeWithText("请先在系统设置中开启定位").assertExists()
    }

    @Test fun secondStartAndNotificationStop() {
        val service = startService(tapStart(granted = true)!!)
        // A second command to the same service and a second service instance must still leave only
        // one track.
        service.startCommand(0, 2)
        startService(Intent(app.activity, RecordingService::class.java))
        assertEquals(1, store.state.value.tracks.size)

        // The notification's 停止记录 action carries a saved intent. Delivering it ends the track and
        // stops the service.
        val action = shadowOf(service.get()).lastForegroundNotification.actions.single { it.title == "停止记录" }
        service.get().onStartCommand(shadowOf(action.actionIntent).savedIntent, 0, 3)
        assertEquals("complete", store.state.value.tracks.single().status)
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun previewBeforeFirstPoint() {
        startService(tapStart(granted = true)!!)
        // A low accuracy reading stores no point but still shows a nearby preview. It also writes
        // the region tip, with count 1 and a time within the last minute.
        feed(48.2, accuracy = 80f)
        assertTrue(store.points(store.state.value.active!!.id).isEmpty())
        app.onNodeWithText("附近位置 · 正在确认").assertExists()
        val tips = app.activity.getSharedPreferences("walk_tips", Context.MODE_PRIVATE)
        assertEquals(1, tips.getInt("region", 0))
        assertTrue(System.currentTimeMillis() - tips.getLong("region_time", 0) in 0..60_000)
    }
}

@RunWith(RobolectricTestRunner::class)
class RecordingRulesTest {
    @get:Rule val fresh = FreshStore()
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Test fun samplingGate() {
        // s is one second in nanoseconds. With 3 s and 5 m, the readings at 2 s (1 s after) and 5
        // s (3 m) are refused, 6 s at 6 m is kept, and a second reading at 6 s is refused.
        // Accuracy 80 or null is refused whatever the distance.
        val s = 1_000_000_000L
        val gate = SamplingGate(SamplingSettings(seconds = 3, meters = 5))
        assertTrue(gate.accept(1 * s, 0f, 5f))
        assertFalse(gate.accept(2 * s, 20f, 5f))
        assertFalse(gate.accept(5 * s, 3f, 5f))
        assertTrue(gate.accept(6 * s, 6f, 5f))
        assertFalse(gate.accept(6 * s, 50f, 5f))
        assertFalse(gate.accept(10 * s, 50f, 80f))
        assertFalse(gate.accept(11 * s, 50f, null))
        assertEquals(0, gate.segment)
        // Each of these readings is kept at 0 m and raises segment by one: at 12 s after the
        // refused readings, at 43 s after a 31 s gap, and at 44 s after providerDisabled.
        assertTrue(gate.accept(12 * s, 0f, 5f))
        assertEquals(1, gate.segment)
        assertTrue(gate.accept(43 * s, 0f, 5f))
        assertEquals(2, gate.segment)
        gate.providerDisabled()
        assertTrue(gate.accept(44 * s, 0f, 5f))
        assertEquals(3, gate.segment)

        // With a 30 s interval, a 79 s gap stays in segment 0. So the gap that splits segments
        // depends on the interval.
        val slow = SamplingGate(SamplingSettings(seconds = 30))
        assertTrue(slow.accept(1 * s, 0f, 5f))
        assertTrue(slow.accept(80 * s, 0f, 5f))
        assertEquals(0, slow.segment)
    }

    @Test fun recordingFeedback() {
        // The second number is seconds since the last reading. With no reading, the text switches
        // at 30 s. The silence warning starts at 30 s for a 3 s interval and at 90 s for a 30 s
        // interval, and it wins over the low accuracy flag.
        assertEquals("正在确定你的位置…", RecordingFeedback.message(29, null, 3, false))
        assertEquals("仍在寻找位置，请到天空开阔的地方", RecordingFeedback.message(30, null, 3, false))
        assertEquals("已有 30 秒没有收到定位，请到天空开阔的地方", RecordingFeedback.message(99, 30, 3, false))
        assertEquals("定位精度较低，正在等待更准确的位置", RecordingFeedback.message(99, 29, 3, true))
        assertEquals("正在记录，锁屏后也会继续", RecordingFeedback.message(99, 89, 30, false))
        assertEquals("已有 90 秒没有收到定位，请到天空开阔的地方", RecordingFeedback.message(99, 90, 30, true))
    }

    @Test fun storeStartAddFinish() {
        val store = TrackStore.get(context)
        val now = System.currentTimeMillis()
        // finish with nothing active adds no track. A second start returns the active id rather
        // than a new one.
        store.finish()
        assertTrue(store.state.value.tracks.isEmpty())
        val id = store.start()
        assertEquals(id, store.start())
        store.add(id, sample(now, 39.9, 116.4))
        // Latitude 91 is out of range and is not stored, and the add after finish is ignored,
        // leaving one point.
        store.add(id, sample(now + 1, 91.0, 116.4))
        store.finish()
        store.add(id, sample(now + 2, 39.9, 116.4))
        val track = store.state.value.tracks.single()
        assertEquals(listOf("complete", 1, "轨迹已保存在本机"), listOf(track.status, track.count, store.state.value.message))
        assertTrue(track.ended!! >= track.started)
        assertNotEquals(id, store.start())
    }

    @Test fun killedRecordingIsInterrupted() {
        val store = TrackStore.get(context)
        val id = store.start()
        store.add(id, sample(store.state.value.active!!.started + 5_000, 39.9, 116.4))
        val stray = File(context.filesDir, "photos/stray.jpg").apply { writeText("x") }
        // Clearing the static instance makes the next get load the store from its files. The open
        // track is then interrupted and ends at its only sample, started+5 s, and the stray photo
        // file with no entry is removed.
        TrackStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val track = TrackStore.get(context).state.value.tracks.single()
        assertEquals("interrupted" to track.started + 5_000, track.status to track.ended)
        assertFalse(stray.exists())
    }
}
