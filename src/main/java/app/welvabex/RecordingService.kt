/*
 * Records GPS fixes into the store's active track as a foreground location service. onStartCommand
 * opens the track, loads SamplingSettings, subscribes to GPS and starts a 5-second status loop; a
 * STOP intent or a failure ends it. Each fix in onLocationChanged is checked for freshness and
 * validity and refreshes the status message, then passes SamplingGate before it is saved.
 * Callbacks, the handler loop and the fields they share run on the main looper.
 */
package app.welvabex

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

class RecordingService : Service(), LocationListener {
    private lateinit var locations: LocationManager
    private lateinit var store: TrackStore
    private var trackId: Long? = null
    private var settings = SamplingSettings()
    private var gate = SamplingGate(settings)
    private var lastRecorded: Location? = null
    /**
     * Both use elapsed-realtime nanoseconds, the same clock as Location.elapsedRealtimeNanos, so
     * fix times compare directly; 0 in lastFixElapsed means no fix yet.
     */
    private var startedElapsed = 0L
    private var lastFixElapsed = 0L
    private var poorFix = false
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Every 5 seconds, while this service's track is still the store's active one, posts either a
     * location-off notice or fresh feedback; once the track differs or is gone, it stops
     * rescheduling itself.
     */
    private val reportWaiting = object : Runnable {
        override fun run() {
            if (trackId != null && store.state.value.active?.id == trackId) {
                if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    store.message("系统定位已关闭，请开启定位后继续")
                } else {
                    updateFeedback(SystemClock.elapsedRealtimeNanos())
                }
                handler.postDelayed(this, 5_000)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        store = TrackStore.get(this)
        locations = getSystemService(LocationManager::class.java)
        val channel = NotificationChannel("recording", "轨迹记录", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == "STOP") {
            store.finish(); stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY
        }
        // A second start command while already recording is ignored, so one service never opens
        // two tracks.
        if (trackId != null) return START_NOT_STICKY
        val activity = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        val stop = PendingIntent.getService(
            this,
            1,
            Intent(this, RecordingService::class.java).setAction("STOP"),
            PendingIntent.FLAG_IMMUTABLE
        )
        val notification = Notification.Builder(this, "recording")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("遛弯日志 · 正在记录")
            .setContentText("锁屏后继续记录 · 点击停止以保存")
            .setContentIntent(activity).setOngoing(true)
            .addAction(Notification.Action.Builder(null, "停止记录", stop).build()).build()
        try {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                store.message("需要精确位置权限才能记录")
                stopSelf()
                return START_NOT_STICKY
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
            else
                startForeground(1, notification)
            // Checked after entering the foreground, so a disabled provider has to take the
            // notification back down before stopping.
            if (!locations.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                store.message("请先在系统设置中开启定位")
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            trackId = store.start()
            settings = SamplingSettings.load(this)
            gate = SamplingGate(settings)
            startedElapsed = SystemClock.elapsedRealtimeNanos()
            // Asks for fixes at the user's interval in milliseconds (5 seconds gives 5000) with no
            // minimum distance; the distance is handed to the gate instead.
            locations.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, settings.seconds * 1000L, 0f, this, Looper.getMainLooper()
            )
            handler.post(reportWaiting)
            return START_NOT_STICKY
        } catch (startError: Exception) {
            store.finish("interrupted", "无法开始记录：${startError.message}")
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
    }

    override fun onLocationChanged(location: Location) {
        val id = trackId ?: return
        val timestamp = location.elapsedRealtimeNanos
        val age = SystemClock.elapsedRealtimeNanos() - timestamp
        // Drops fixes from before recording began, more than 1 s ahead of now or 15 s
        // (15_000_000_000 ns) behind it, or not newer than the last fix seen.
        if (timestamp < startedElapsed || age < -1_000_000_000L || age > 15_000_000_000L || timestamp <= lastFixElapsed) return
        val sample = Sample(
            location.time,
            location.latitude,
            location.longitude,
            segment = gate.segment,
            accuracy = location.takeIf { it.hasAccuracy() }?.accuracy,
            speed = location.takeIf { it.hasSpeed() }?.speed,
            ellipsoidAltitude = location.takeIf { it.hasAltitude() }?.altitude,
            mslAltitude = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && location.hasMslAltitude()) location.mslAltitudeMeters else null
        )
        if (!Gpx.isValid(sample)) return
        // Accuracy is a radius in metres; a missing value or one above 50 counts as poor and shows
        // in feedback.
        poorFix = sample.accuracy == null || sample.accuracy > 50f
        lastFixElapsed = maxOf(lastFixElapsed, timestamp)
        // Feedback is refreshed for every valid fix, even ones the gate then rejects.
        updateFeedback(SystemClock.elapsedRealtimeNanos())
        if (!gate.accept(
                timestamp,
                lastRecorded?.let { location.distanceTo(it) } ?: 0f,
                sample.accuracy
            )
        ) return
        try {
            // gate.segment is read again after accept, so the saved sample carries the segment as
            // accept left it, not the value captured when the sample was built.
            store.add(id, sample.copy(segment = gate.segment))
            // Copied and updated only after a successful save, so distances are always measured
            // from a stored point.
            lastRecorded = Location(location)
        } catch (e: Exception) {
            store.finish("interrupted", "保存失败：${e.message}")
            stopSelf()
        }
    }

    private fun updateFeedback(now: Long) {
        store.message(
            RecordingFeedback.message(
                (now - startedElapsed) / 1_000_000_000,
                lastFixElapsed.takeIf { it != 0L }?.let { (now - it) / 1_000_000_000 },
                settings.seconds,
                poorFix,
            )
        )
    }

    override fun onProviderDisabled(provider: String) {
        gate.providerDisabled(); store.message("定位已关闭 · 正在等待恢复")
    }
    override fun onProviderEnabled(provider: String) {
        store.message("正在重新确定你的位置…")
    }
    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * Stops the loop and the updates first; a track the store still reports as active is then
     * closed as interrupted, keeping what was collected.
     */
    override fun onDestroy() {
        handler.removeCallbacks(reportWaiting); locations.removeUpdates(this)
        if (store.state.value.active != null)
            store.finish("interrupted", "记录已中断，已采集的轨迹仍保存在本机")
        super.onDestroy()
    }
}
