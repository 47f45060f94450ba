/*
 * Draws one trip as a column: a header with back and an export menu, the route map, a distance,
 * time and stops summary, replay controls, a time-sorted timeline, and, while recording, buttons
 * to add a note, take a photo or stop. Points, photos and the recording flag come from the caller,
 * and notes come from the store's state flow, filtered to this track. Replay, map focus, map
 * height and both edit dialogs live in remembered states that the timeline content object and the
 * drag handler receive by reference and write to. The helpers below format dates and durations,
 * load photos off the main thread, and draw the status line and the settings and about dialogs.
 */
package app.welvabex

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import app.welvabex.ComposableSingletonsJourneyScreenKt as Labels
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The recording screen and a finished trip's detail: map, figures, replay and a timeline of the
 * start, stops, photos, notes and the end.
 */
@Composable
fun JourneyScreen(
    track: Track,
    points: List<Sample>,
    photos: List<TripPhoto>,
    store: TrackStore,
    recording: Boolean,
    message: String,
    busy: Boolean,
    onBack: () -> Unit,
    onPhoto: () -> Unit,
    onStop: () -> Unit,
    onExport: (zip: Boolean) -> Unit,
    fix: PreviewFix?,
) {
    // Reading the store's state here recomposes the screen on every store change, which keeps the
    // notes list and the note lookup on save current.
    val state by store.state.collectAsState()
    val notes = state.notes.filter { it.trackId == track.id }
    // While recording the trip ends now, which moves on once a second.
    val now by produceState(System.currentTimeMillis(), recording) {
        // With recording false the producer sets nothing, so now keeps its last value; that value
        // is used only while track.ended is null.
        while (recording) {
            delay(1_000)
            value = System.currentTimeMillis()
        }
    }
    // end never falls before the start, so a clock behind the start time gives a zero-length trip
    // rather than a negative duration or replay range.
    val end = (track.ended ?: now).coerceAtLeast(track.started)
    // The analysis is redone only when the points list changes; its stops, gaps and distance feed
    // the map, the summary and the timeline.
    val analysis = remember(points) { Journey.analyze(points) }
    // Replay begins at the trip's start, and playTime keeps its place when replay is paused or
    // left.
    val playTime = remember { mutableLongStateOf(track.started) }
    val playing = remember { mutableStateOf(false) }
    // reviewing shows the map cursor and the replay clock, while playing only drives the ticker,
    // so a paused replay keeps its cursor on the map.
    val reviewing = remember { mutableStateOf(false) }
    // focus and image are written by the timeline and the map; the four note states below fill the
    // note dialog, and editError is shared by the note and photo dialogs.
    val focus = remember { mutableStateOf<Sample?>(null) }
    val image = remember { mutableStateOf<TripPhoto?>(null) }
    val noteId = remember { mutableStateOf<String?>(null) }
    val noteTime = remember { mutableLongStateOf(0L) }
    val noteText = remember { mutableStateOf("") }
    val noteEditor = remember { mutableStateOf(false) }
    val editError = remember { mutableStateOf<String?>(null) }
    val expanded = remember { mutableStateOf(false) }
    // The handler is made once and holds the expanded state itself, which picks the map height
    // below.
    val dragHandler = remember { JourneyVerticalDragHandler(expanded) }
    var exportMenu by remember { mutableStateOf(false) }

    // Replay takes about 20 s whatever the trip's length, and stops at the end.
    LaunchedEffect(playing.value) {
        // Each 50 ms tick moves by a four-hundredth of the trip, at least one second: a 2-hour
        // trip of 7,200,000 ms steps 18,000 ms and ends after 400 ticks, 20 s; a 5-minute trip's
        // 750 ms step is raised to 1,000 ms, so it ends after 300 ticks, 15 s. The clamp lands the
        // last step exactly on end, and setting playing false restarts the effect with the loop
        // skipped.
        while (playing.value) {
            delay(50)
            val next = playTime.longValue + maxOf(1_000L, (end - track.started) / 400)
            playTime.longValue = next.coerceAtMost(end)
            if (next >= end) playing.value = false
        }
    }
    // Replay pauses when the screen leaves the foreground.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle) {
        // Only ON_PAUSE is handled, so after a resume the replay stays paused until the play
        // button is pressed.
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) playing.value = false }
        lifecycle.addObserver(observer)
        JourneyLifecycleDisposer(lifecycle, observer)
    }

    // Each key carries its kind as a prefix, and stops use their start time, so stop, photo and
    // note keys cannot clash with each other or with start and end. sortedBy is stable, so events
    // at the same moment keep this order: start, stops, photos, notes, end.
    val events = buildList {
        // With no points the start event has a null location.
        add(JourneyEvent("start", track.started, "出发", points.firstOrNull()))
        analysis.stops.forEach { add(JourneyEvent("stop-${it.start}", it.start, "停留 ${duration(it.end - it.start)}", it.point)) }
        photos.forEach { add(JourneyEvent("photo-${it.id}", it.time, "照片", it.location, photo = it)) }
        notes.forEach { add(JourneyEvent("note-${it.id}", it.time, "笔记", it.location, note = it)) }
        // While recording there is no end event; the timeline stops at the latest stop, photo or
        // note.
        if (!recording) add(JourneyEvent("end", end, "结束", points.lastOrNull()))
    }.sortedBy { it.time }
    // The content object gets the shared states themselves, not their values, so taps in the
    // timeline can change replay, focus, the open photo and the note editor.
    val content = JourneyItemContent(events, playTime, track, end, noteId, noteTime, noteText, noteEditor, playing, reviewing, focus, image, editError, store)

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onBack) { Text("返回") }
            Text(if (recording) "正在记录" else trackDate(track), Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // A recording trip cannot be exported yet.
            if (!recording) Box {
                // The export button is disabled while busy; each menu item closes the menu before
                // calling onExport, true for the bundle and false for GPX only.
                TextButton({ exportMenu = true }, enabled = !busy, content = Labels.exportLabel)
                DropdownMenu(exportMenu, { exportMenu = false }) {
                    DropdownMenuItem(Labels.exportBundleLabel, { exportMenu = false; onExport(true) })
                    DropdownMenuItem(Labels.exportGpxLabel, { exportMenu = false; onExport(false) })
                }
            }
        }
        // The status line is shown only while recording.
        if (recording) StableStatus(message, Modifier.padding(horizontal = 16.dp), false)
        LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
            item {
                // The cursor and replay time are given only while reviewing, and the `fix`
                // position only while recording, so a finished trip's map shows no live position.
                RouteMap(
                    track.id,
                    points,
                    recording,
                    photos,
                    analysis.stops,
                    cursor = if (reviewing.value) Journey.positionAt(points, playTime.longValue) else null,
                    focus = focus.value,
                    onPhotoClick = { image.value = it },
                    mapHeight = if (expanded.value) 440.dp else 260.dp,
                    nearby = fix.takeIf { recording },
                    photoFile = { store.photoFile(it.id) },
                    replayTime = playTime.longValue.takeIf { reviewing.value },
                ) {
                    // Dragging the handle down makes the map taller, up makes it shorter again.
                    Box(Modifier.fillMaxWidth().height(24.dp).pointerInput(Unit, dragHandler), contentAlignment = Alignment.Center) {
                        // The small grey bar is only the visible handle; the drag is caught by the
                        // 24 dp box around it.
                        Box(Modifier.size(36.dp, 4.dp).background(Color.Gray, RoundedCornerShape(2.dp)))
                    }
                }
            }
            item {
                // The gap count is appended only when the analysis found at least one gap.
                val gaps = if (analysis.gaps > 0) " · 信号中断 ${analysis.gaps} 次" else ""
                // distanceMeters is divided by 1,000 and shown with two decimals, so 1,234 m reads
                // 1.23 公里 and a 111 m trip 0.11 公里; the duration uses the clamped end.
                Text(
                    "%.2f 公里 · %s · %d 处停留%s".format(analysis.distanceMeters / 1_000, duration(end - track.started), analysis.stops.size, gaps),
                    Modifier.padding(vertical = 12.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({
                        // Playing again after the end starts over from the trip's start.
                        if (!playing.value && playTime.longValue >= end) playTime.longValue = track.started
                        // reviewing is set before toggling playing, so the cursor appears on the
                        // first press and stays through a pause.
                        reviewing.value = true
                        playing.value = !playing.value
                    }, enabled = points.isNotEmpty()) { Text(if (playing.value) "暂停" else "回放") }
                    if (reviewing.value) {
                        Text(clockTime(playTime.longValue), Modifier.weight(1f))
                        // Leaving replay stops it and clears focus but keeps playTime, so the next
                        // play resumes there unless it had reached the end.
                        TextButton({ playing.value = false; reviewing.value = false; focus.value = null }) { Text("退出回放") }
                    }
                }
            }
            // Each item's key is its event's key, so items keep their state when new events sort
            // in between; the content type is built around JourneyItemNoContentType, which gives
            // null for every event.
            items(events.size, JourneyItemKey({ it.key }, events), JourneyItemContentType(JourneyItemNoContentType, events)) { content(this, it) }
            item(content = Labels.timelineEndSpacer)
        }
        if (recording) Row(Modifier.fillMaxWidth().padding(16.dp), Arrangement.spacedBy(8.dp)) {
            OutlinedButton({
                // A new note starts with no id, the current time, empty text and no error left
                // from an earlier save.
                noteId.value = null
                noteTime.longValue = System.currentTimeMillis()
                noteText.value = ""
                editError.value = null
                noteEditor.value = true
            }, Modifier.weight(1f), enabled = !busy, content = Labels.addNoteLabel)
            OutlinedButton(onPhoto, Modifier.weight(1f), enabled = !busy, content = Labels.takePhotoLabel)
            Button(onStop, Modifier.weight(1f), enabled = !busy, content = Labels.stopRecordingLabel)
        }
    }

    if (noteEditor.value) {
        // Closing also clears the shared error, so the next dialog opens without an old failure.
        val close = { noteEditor.value = false; editError.value = null }
        AlertDialog(
            close,
            confirmButton = {
                TextButton({
                    try {
                        // The stored note with the edited id is passed along, or null when none
                        // matches, as after the add button cleared the id. A thrown exception
                        // keeps the dialog open and shows its message under the field.
                        store.saveNote(track.id, noteText.value, noteTime.longValue, notes.firstOrNull { it.id == noteId.value })
                        close()
                    } catch (e: Exception) {
                        editError.value = e.localizedMessage
                    }
                }, content = Labels.saveNoteLabel)
            },
            dismissButton = { TextButton(close, content = Labels.cancelNoteLabel) },
            title = Labels.noteTitle,
            text = {
                Column {
                    OutlinedTextField(noteText.value, { noteText.value = it }, placeholder = Labels.notePlaceholder, isError = editError.value != null)
                    editError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
    image.value?.let { photo ->
        var description by remember(photo.id) { mutableStateOf(photo.description) }
        val close = { image.value = null; editError.value = null }
        // The description is remembered per photo id, so another photo starts from its own stored
        // text, and cancelling drops what was typed because only save writes it.
        AlertDialog(
            close,
            confirmButton = {
                TextButton({
                    try {
                        store.describePhoto(photo.id, description)
                        close()
                    } catch (e: Exception) {
                        editError.value = e.localizedMessage
                    }
                }, content = Labels.saveDescriptionLabel)
            },
            dismissButton = { TextButton(close, content = Labels.cancelDescriptionLabel) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The store gives the file by photo id; the image fills the dialog's width at
                    // 240 dp high.
                    PhotoImage(store.photoFile(photo.id), Modifier.fillMaxWidth().height(240.dp))
                    OutlinedTextField(description, { description = it }, placeholder = Labels.descriptionPlaceholder)
                    editError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }
}

/** The trip's day, e.g. "12月16日". */
fun trackDate(track: Track): String = formatTime(track.started, "M月d日")

/** Duration and point count from the track row alone. */
fun trackSummary(track: Track): String = "${duration((track.ended ?: track.started) - track.started)} · ${track.count} 个点"

/** "HH:mm" in the device's time zone. */
fun clockTime(time: Long): String = formatTime(time, "HH:mm")

/**
 * The formatter is built from the pattern on each call and applied in the device's current time
 * zone.
 */
private fun formatTime(time: Long, pattern: String) =
    DateTimeFormatter.ofPattern(pattern).format(Instant.ofEpochMilli(time).atZone(ZoneId.systemDefault()))

/**
 * Minutes are counted by truncation: 3,725,000 ms is 62 minutes, "1 小时 2 分钟"; 150,000 ms is "2
 * 分钟"; under a minute, such as 45,000 ms, it falls back to seconds, "45 秒".
 */
private fun duration(millis: Long): String {
    val minutes = millis / 60_000
    return if (minutes >= 60) "${minutes / 60} 小时 ${minutes % 60} 分钟" else if (minutes > 0) "$minutes 分钟" else "${millis / 1_000} 秒"
}

/** Fills the editor from an existing note and opens it. */
fun openNote(
    noteId: MutableState<String?>,
    noteTime: MutableLongState,
    noteText: MutableState<String>,
    editError: MutableState<String?>,
    noteEditor: MutableState<Boolean>,
    note: TripNote,
) {
    // Keeping the note's id makes the save pass this note along, and keeping its time keeps the
    // note at its place in the timeline.
    noteId.value = note.id
    noteTime.longValue = note.time
    noteText.value = note.text
    editError.value = null
    noteEditor.value = true
}

/** A photo decoded off the main thread; the box stays empty until it is ready or if it fails. */
@Composable
fun PhotoImage(file: File, modifier: Modifier = Modifier) {
    // Keyed on the file, so another file starts again from null; the bitmap stays null until
    // loadPhotoBitmap returns on the IO dispatcher, or if it gives null.
    val bitmap by produceState<Bitmap?>(null, file) { value = withContext(Dispatchers.IO) { loadPhotoBitmap(file) } }
    // The light background is what shows while the bitmap is missing.
    Box(modifier.clip(RoundedCornerShape(12.dp)).background(Color(0xFFE5EBE3))) {
        bitmap?.let { Image(it.asImageBitmap(), "照片", Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
    }
}

/** A status line that keeps two lines of height, so the layout does not jump as messages come and go. */
@Composable
fun StableStatus(message: String, modifier: Modifier = Modifier, centered: Boolean = false) {
    // minLines = 2 reserves two lines even for an empty or one-line message.
    Text(
        message,
        modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = if (centered) TextAlign.Center else TextAlign.Start,
        minLines = 2,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** Interval and distance choices, saved by the caller at once; locked while a track records. */
@Composable
fun SamplingDialog(
    settings: SamplingSettings,
    enabled: Boolean,
    onChange: (SamplingSettings) -> Unit,
    onDismiss: () -> Unit,
    onAbout: () -> Unit,
) {
    // The confirm button only dismisses, since every chip tap has already gone out through
    // onChange.
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton(onDismiss, content = Labels.settingsDoneLabel) },
        dismissButton = { TextButton(onAbout, content = Labels.aboutLabel) },
        title = Labels.settingsTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("记录间隔")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SamplingSettings.intervals.forEach {
                        // A chip is selected when its value equals the current setting, and a tap
                        // sends a copy with only that field changed; with enabled false the chips
                        // ignore taps and the warning below appears.
                        FilterChip(it == settings.seconds, { onChange(settings.copy(seconds = it)) }, { Text("$it 秒") }, enabled = enabled)
                    }
                }
                Text("最小移动距离")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SamplingSettings.distances.forEach {
                        FilterChip(it == settings.meters, { onChange(settings.copy(meters = it)) }, { Text("$it 米") }, enabled = enabled)
                    }
                }
                if (!enabled) Text("正在记录，结束本次记录后才能修改设置。", color = MaterialTheme.colorScheme.error)
            }
        },
    )
}

/** Names the app and credits what the map shows. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // Both the close button and a dismiss request call onDismiss.
    AlertDialog(
        onDismiss,
        confirmButton = { TextButton(onDismiss, content = Labels.aboutCloseLabel) },
        title = Labels.aboutTitle,
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("记录散步的轨迹、照片和笔记，数据只保存在本机。")
                Text("地图瓦片 © OpenMapTiles")
                Text("地图数据 © OpenStreetMap 贡献者")
                Text("地图显示 MapLibre")
            }
        },
    )
}
