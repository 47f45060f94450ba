/*
 * Runs a single Compose activity for a walk recorder: it watches recorder state from TrackStore
 * and a location fix from LocationPreview, and switches between home, history, recording and
 * detail screens using a saved screen string. Starting a walk asks for location permission, then
 * notification permission on Android 13+, then starts RecordingService as a foreground service.
 * The screen moves to "recording" only when the store reports an active track while a start is in
 * progress. Camera and file-picker callbacks read track and photo ids kept in saveable state, and
 * track points are reloaded only when the viewed track or its sample count changes.
 */
package app.welvabex

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Owns the LocationPreview lifetime: it starts in onStart, stops in onStop and is closed in
 * onDestroy, so the preview runs only while the activity is visible.
 */
class MainActivity : ComponentActivity() {
    /**
     * Lazy, so the preview is built on first access with this activity as its context.
     */
    private val locationPreview by lazy { LocationPreview(this) }

    override fun onStart() {
        super.onStart()
        // Runs again each time the activity becomes visible; the fix effect in the composition
        // stops it once a fix has arrived.
        locationPreview.start()
    }

    override fun onStop() {
        locationPreview.stop()
        super.onStop()
    }

    override fun onDestroy() {
        locationPreview.close()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // The store supplies both the observed state and the IO calls used below (points,
        // completePhoto, delete).
        val store = TrackStore.get(this)

        setContent {
            val recorderState = store.state.collectAsState()
            val preview = locationPreview.fix.collectAsState()
            // Kept with remember, so the tip is chosen once for this composition rather than on
            // every recomposition.
            val walkTip = remember { WalkTips.forSession(this@MainActivity) }
            val recorder = recorderState.value
            val fix = preview.value

            // Stops the preview once a fix has arrived.
            LaunchedEffect(fix) {
                if (fix != null) locationPreview.stop()
            }

            val scope = rememberCoroutineScope()
            // The screen and selected trip are saveable so navigation survives recreation, while
            // the menu, delete, error and busy flags reset. The State objects are kept next to
            // their delegates because helpers such as takePhoto, finishExport and TrackItemContent
            // receive the State itself.
            val screenState = rememberSaveable { mutableStateOf("home") }; var screen by screenState
            val selectedTripIdState = rememberSaveable { mutableStateOf<Long?>(null) }; var selectedTripId by selectedTripIdState
            val menuTripIdState = remember { mutableStateOf<Long?>(null) }; var menuTripId by menuTripIdState
            val deleteTripIdState = remember { mutableStateOf<Long?>(null) }; var deleteTripId by deleteTripIdState
            val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
            val busyState = remember { mutableStateOf(false) }; var busy by busyState
            // Blocks the start button between launching the service and the store reporting an
            // active track.
            var starting by remember { mutableStateOf(false) }
            var showSettings by remember { mutableStateOf(false) }
            var showAbout by remember { mutableStateOf(false) }
            var settings by remember { mutableStateOf(SamplingSettings.load(this@MainActivity)) }
            // Id of the photo the camera is writing, saved because the camera activity can outlive
            // this one; while it is set, the pending-photo dialog stays hidden.
            val cameraIdState = rememberSaveable { mutableStateOf<String?>(null) }; var cameraId by cameraIdState
            // Track being exported; it is set before the file picker opens and read when the
            // picker returns.
            val pendingExportTripState = rememberSaveable { mutableStateOf<Long?>(null) }; var pendingExportTrip by pendingExportTripState
            val active = recorder.active
            // A photo still flagged pending, for example one left over from an interrupted
            // capture, drives the keep-or-discard dialog.
            val pending = recorder.photos.firstOrNull { it.pending }
            // Only the recording and detail screens show a track; the recording screen always
            // shows the active one, so this is null once nothing is recording.
            val viewedTripId = when (screen) {
                "recording" -> active?.id
                "detail" -> selectedTripId
                else -> null
            }
            // The cache pairs a track id with its samples so that a list belonging to another
            // track is never drawn; the JourneyScreen call compares the id.
            var points by remember { mutableStateOf<Pair<Long?, List<Sample>>>(null to emptyList()) }
            val viewedCount = recorder.tracks.firstOrNull { it.id == viewedTripId }?.count

            // Reloads when the cache belongs to another track, the count is unknown, or the sizes
            // differ. For example, 40 cached points for track 7 with a reported count of 41
            // triggers a reload, and a count of 40 does not. Leaving the screen keeps the old
            // cache.
            LaunchedEffect(viewedTripId, viewedCount) {
                if (viewedTripId == null) return@LaunchedEffect
                if (points.first != viewedTripId || viewedCount == null || points.second.size != viewedCount) {
                    points = viewedTripId to store.points(viewedTripId)
                }
            }

            // Keyed on the active id, so a track that appears while `starting` is set opens the
            // recording screen. An active track that was already there at launch leaves the screen
            // unchanged.
            LaunchedEffect(active?.id) {
                if (active != null && starting) {
                    starting = false
                    screen = "recording"
                }
            }

            // If the service start throws, `starting` is cleared and an error is shown. The
            // two-second timer re-enables the button in every case, so a later active track no
            // longer navigates on its own.
            fun startRecording() {
                // Restarts the preview, which may have been stopped after an earlier fix, so a
                // fresh fix can arrive while recording begins.
                locationPreview.start()
                starting = true
                try {
                    startForegroundService(Intent(this@MainActivity, RecordingService::class.java))
                } catch (e: Exception) {
                    starting = false
                    error = "无法开始记录：${e.localizedMessage}"
                }
                scope.launch {
                    delay(2_000)
                    starting = false
                }
            }

            // The grant result is ignored, so recording starts whether notifications were allowed
            // or denied.
            val notificationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
                startRecording()
            }

            // Asks for notification permission first where the system requires it.
            fun requestStart() {
                // The POST_NOTIFICATIONS runtime permission exists only from API 33 (TIRAMISU); on
                // older systems recording starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                ) {
                    notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    return
                }
                startRecording()
            }

            // The returned map is ignored and fine location is checked again, so granting only
            // coarse location ends in the error message.
            val locationPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
                if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    requestStart()
                } else error = "请在系统设置中允许遛弯日志使用精确位置。"
            }

            // Keeps or drops the pending photo on the IO dispatcher. The finally block clears
            // `busy` and `cameraId` even on failure, so the pending dialog can reappear if the
            // photo is still pending.
            fun finishPhoto(pendingId: String, completed: Boolean) {
                scope.launch {
                    busy = true
                    try {
                        withContext(Dispatchers.IO) { store.completePhoto(pendingId, completed) }
                    } catch (e: Exception) {
                        error = e.localizedMessage
                    } finally {
                        busy = false
                        cameraId = null
                    }
                }
            }

            // TakePicture reports whether the image was saved. The id falls back to the first
            // pending photo in the store's current value, read directly because the callback can
            // run before a recomposition; with no id, the result is dropped.
            val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
                val id = cameraId ?: store.state.value.photos.firstOrNull { it.pending }?.id
                if (id != null) finishPhoto(id, ok)
            }

            // Does nothing without an active track; the two-argument-free local function hands
            // State holders to the longer takePhoto so it can set busy, the camera id and errors.
            fun takePhoto() {
                val trackId = active?.id ?: return
                scope.launch { takePhoto(camera, this@MainActivity, store, busyState, trackId, cameraIdState, errorState) }
            }

            // A null uri means the picker was cancelled, and the function returns without changes.
            // Otherwise the export runs only if a trip is still pending, and the finally block
            // clears it whether the export succeeded or threw.
            fun finishExport(uri: Uri?, zipFormat: Boolean) {
                if (uri == null) return
                scope.launch {
                    pendingExportTrip ?: return@launch
                    try {
                        finishExport(zipFormat, busyState, store, this@MainActivity, uri, pendingExportTripState, errorState)
                    } finally {
                        pendingExportTrip = null
                    }
                }
            }

            // The two launchers differ only in MIME type, and both route to finishExport with a
            // format flag.
            val gpx = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/gpx+xml")) { uri ->
                finishExport(uri, zipFormat = false)
            }
            val zip = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
                finishExport(uri, zipFormat = true)
            }

            // Records the id before the picker opens so its callback knows the track; the
            // suggested name uses the id, so track 12 becomes "welvabex-12.gpx" or
            // "welvabex-12.zip".
            fun exportTrack(trip: Track, zipFormat: Boolean) {
                pendingExportTrip = trip.id
                if (zipFormat) zip.launch("welvabex-${trip.id}.zip")
                else gpx.launch("welvabex-${trip.id}.gpx")
            }

            // Back closes an open track menu first, then goes from detail to history and from the
            // other screens to home. On home with no menu the handler is disabled, so the system
            // default applies.
            BackHandler(enabled = screen != "home" || menuTripId != null) {
                if (menuTripId != null) menuTripId = null
                else screen = if (screen == "detail") "history" else "home"
            }

            MaterialTheme(
                colorScheme = lightColorScheme(
                    primary = Color(0xFF245B45),
                    secondaryContainer = Color(0xFFE5EBE3),
                    background = Color(0xFFF5F3ED),
                    surface = Color(0xFFF5F3ED),
                )
            ) {
            error?.let { notice ->
                AlertDialog({ error = null }, confirmButton = { TextButton({ error = null }) { Text("知道了") } }, title = { Text("提示") }, text = { Text(notice) })
            }
            // The dialog shows only while deleteTripId matches a listed track. It cannot be
            // dismissed while busy, and deletion is disabled for a track whose status is
            // "recording".
            recorder.tracks.firstOrNull { it.id == deleteTripId }?.let { deleting ->
                AlertDialog({ if (!busy) deleteTripId = null }, title = { Text("删除轨迹") }, text = { Text(trackDate(deleting) + "的轨迹和照片会从本机永久删除。已导出的文件不受影响。") }, confirmButton = {
                    TextButton({
                        scope.launch {
                            busy = true
                            try {
                                withContext(Dispatchers.IO) { store.delete(deleting.id) }
                                // Cleared only on success; after a failure the dialog stays open
                                // behind the error dialog.
                                deleteTripId = null
                            } catch (e: Exception) {
                                error = e.localizedMessage
                            } finally {
                                busy = false
                            }
                        }
                    }, enabled = !busy && deleting.status != "recording") { Text("删除") }
                }, dismissButton = { TextButton({ deleteTripId = null }, enabled = !busy) { Text("取消") } })
            }
            // Settings are saved and replaced on each change; the About action closes settings
            // before opening About.
            if (showSettings) SamplingDialog(settings, active == null, { settings = it; it.save(this@MainActivity) }, { showSettings = false }, { showSettings = false; showAbout = true })
            if (showAbout) AboutDialog({ showAbout = false })
            // The dialog is hidden while a capture is in progress or an error is shown, and its
            // empty dismiss handler means only its buttons can close it.
            if (pending != null && cameraId == null && error == null) AlertDialog({}, title = { Text("有一张照片未完成") }, text = { Text("上次拍照时应用被中断。要保留这张照片吗？") }, confirmButton = { TextButton({ finishPhoto(pending.id, true) }, enabled = !busy) { Text("保留照片") } }, dismissButton = { TextButton({ finishPhoto(pending.id, false) }, enabled = !busy) { Text("放弃") } })
            Scaffold(bottomBar = {
                if (screen == "home" || screen == "history") NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                    NavigationBarItem(selected = screen == "home", onClick = { screen = "home" }, icon = { Text("首页") }, label = { Text("首页") })
                    NavigationBarItem(selected = screen == "history", onClick = { screen = "history" }, icon = { Text("历史") }, label = { Text("历史") })
                }
            }) { padding ->
            Column(Modifier.fillMaxSize().padding(padding), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            when (screen) {
                "home" -> Column(Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        Text("遛弯日志", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                        TextButton({ showSettings = true }) { Text("设置") }
                    }
                    // An idle status message is shown only when it differs from the default ready
                    // text; while recording, an empty string is passed.
                    HomeTip(walkTip, active != null, if (active == null && recorder.message != "准备出发") recorder.message else "", Modifier.weight(1f).fillMaxWidth())
                    // While recording, the button only navigates. Otherwise fine location already
                    // granted leads to requestStart, and without it fine and coarse location are
                    // requested together.
                    Button({
                        if (active != null) screen = "recording"
                        else if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) requestStart()
                        else locationPermission.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                    }, Modifier.fillMaxWidth().height(56.dp), enabled = !starting) { Text(if (active != null) "继续查看" else if (starting) "正在开始…" else "开始记录") }
                    Spacer(Modifier.height(32.dp))
                }
                "history" -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
                    item {
                        Row(Modifier.fillMaxWidth().height(88.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("我的轨迹", Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall)
                            if (active != null) TextButton({ screen = "recording" }) { Text("返回记录") }
                        }
                    }
                    // The history list omits the recording track, which is reached through the
                    // back-to-recording button instead.
                    val finished = recorder.tracks.filter { it.status != "recording" }
                    if (finished.isEmpty()) item { Text("暂无轨迹") }
                    // Rows are keyed by track id, so each row's state follows its track when the
                    // list changes.
                    items(finished.size, ItemKeyAt({ it.id }, finished), ItemContentTypeAt(NullItemContentType, finished), TrackItemContent(finished, selectedTripIdState, screenState, recorderState, menuTripIdState, busyState, deleteTripIdState, store) as @Composable LazyItemScope.(Int) -> Unit)
                }
                "recording", "detail" -> {
                    val shown = recorder.tracks.firstOrNull { it.id == viewedTripId }
                    // key(shown.id) resets JourneyScreen's remembered state when a different track
                    // is shown.
                    if (shown != null) key(shown.id) {
                        JourneyScreen(
                            shown,
                            if (points.first == shown.id) points.second else emptyList(),
                            recorder.photos.filter { it.trackId == shown.id && !it.pending },
                            store,
                            screen == "recording",
                            recorder.message,
                            busy || pending != null,
                            { screen = if (screen == "detail") "history" else "home" },
                            { takePhoto() },
                            {
                                // The selected trip and detail screen are set before STOP is sent.
                                // Once the active track ends and viewedTripId for "recording"
                                // would become null, the same track stays on screen as detail.
                                selectedTripId = shown.id
                                screen = "detail"
                                startService(Intent(this@MainActivity, RecordingService::class.java).setAction("STOP"))
                            },
                            { zipFormat -> exportTrack(shown, zipFormat) },
                            fix,
                        )
                    } else Text("这条轨迹已不存在", Modifier.padding(24.dp))
                }
                else -> {}
            }
            }
            }
            }
        }
    }
}
