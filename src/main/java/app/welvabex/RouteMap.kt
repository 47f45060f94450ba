/*
 * Shows a recorded route on an embedded map view, with Compose overlays for status, a fit button,
 * attribution and a marker legend. RouteMap makes one RouteMapController for each context and
 * links its start, resume, pause, stop and destroy calls to the host lifecycle. After each
 * recomposition it pushes the current points, preview fix, overlays and replay time to the
 * controller. The controller's callbacks set the loading, following and showCanvas states, which
 * decide whether the map is visible and which hints appear. Photo thumbnails are built on the IO
 * dispatcher through an LRU cache and passed to the controller; photoMarkerBitmap draws one framed
 * photo marker.
 */
package app.welvabex

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.io.File
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The hex literal is above Int range, so it is a Long; toInt() gives the signed packed ARGB int
 * that Android's Color APIs expect. The same value tints the map marker and the legend dot.
 */
internal val StartMarkerColor = 0xFF245B45.toInt()
internal val EndMarkerColor = 0xFFB75932.toInt()

@Composable
fun RouteMap(
    trackId: Long?,
    points: List<Sample>,
    recording: Boolean,
    photos: List<TripPhoto> = emptyList(),
    stops: List<Stop> = emptyList(),
    cursor: Sample? = null,
    focus: Sample? = null,
    onPhotoClick: (TripPhoto) -> Unit = {},
    mapHeight: Dp = 320.dp,
    nearby: PreviewFix? = null,
    photoFile: (TripPhoto) -> File? = RouteMapPhotoIgnore,
    replayTime: Long? = null,
    mapHandle: @Composable () -> Unit = {},
) {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val uriHandler = LocalUriHandler.current
    val mapError by MapNetwork.error.collectAsState()
    val connected by MapNetwork.connected.collectAsState()
    val offlineHint = "当前离线，底图可能不完整"
    // While offline, the offline hint takes priority and any mapError is not shown; when
    // connected, loadError is mapError and may be null.
    val loadError = if (!connected) offlineHint else mapError
    // True until the map style reports ready
    var loading by remember { mutableStateOf(true) }
    // Controls whether the camera keeps tracking the route during recording. A user gesture clears
    // it, and it is set again by a new trackId or by the fit button.
    var following by remember { mutableStateOf(true) }
    // Stays false until the controller reports it has positioned the camera, so the map is never
    // shown before it has been framed.
    var showCanvas by remember { mutableStateOf(false) }

    // Keyed on context, so a new context builds a new controller and view. MapNetwork.initialize
    // runs first, before GestureMapView is created.
    val controller = remember(context) {
        MapNetwork.initialize(context)
        RouteMapController(GestureMapView(context))
    }
    // The callbacks write Compose state. If the controller or lifecycle changes, the observer and
    // memory callbacks are re-registered, and the returned RouteMapDisposable removes them so the old
    // lifecycle and context stop holding the controller, then destroys the controller.
    DisposableEffect(controller, lifecycle) {
        // The callbacks are set again inside the effect each time it restarts, so they always
        // write to this composition's state holders.
        controller.onReady = { loading = false }
        controller.onPositioned = { showCanvas = true }
        controller.onGesture = { following = false }
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> controller.start()
                Lifecycle.Event.ON_RESUME -> controller.resume()
                Lifecycle.Event.ON_PAUSE -> controller.pause()
                Lifecycle.Event.ON_STOP -> controller.stop()
                Lifecycle.Event.ON_DESTROY -> controller.destroy()
                else -> Unit
            }
        }
        // Memory callbacks are registered on the context, not the lifecycle, so they must be
        // unregistered separately on dispose.
        val memory = RouteMapMemoryCallbacks(controller)
        context.registerComponentCallbacks(memory)
        lifecycle.addObserver(observer)
        RouteMapDisposable(lifecycle, observer, context, memory, controller)
    }
    // Each new track turns following back on, even if the user panned away on the previous track.
    LaunchedEffect(trackId) { following = true }
    // Holds at most 128 bitmaps keyed by string. It is remembered per controller, so a new
    // controller starts with an empty cache.
    val cache = remember(controller) { LruCache<String, Bitmap>(128) }
    // The effect restarts when the photos list or the controller changes. Thumbnails are built on
    // Dispatchers.IO, and photoImages is then called back on the effect's own coroutine context.
    LaunchedEffect(controller, photos) {
        controller.photoImages(withContext(Dispatchers.IO) { photoThumbnails(photos, photoFile, cache) })
    }
    // Example: if showCanvas is true, points is empty and nearby is set, the overlay shows.
    // showStatus is then also true because points is empty, even when loading has finished and
    // there is no error.
    val showOverlay = showCanvas && (points.isNotEmpty() || nearby != null)
    val showStatus = showOverlay && (loading || loadError != null || points.isEmpty())
    val showFit = points.isNotEmpty()
    SideEffect {
        controller.onPhotoClick = onPhotoClick
        // The camera follows automatically only while recording and only until the user makes a
        // gesture; following alone has no effect when not recording.
        controller.update(trackId, points, recording && following)
        controller.preview(nearby)
        controller.overlays(photos, stops, cursor, focus)
        controller.replay(replayTime)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(24.dp))
            .background(Color(0xFFE5EBE3)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            Modifier
                .fillMaxWidth()
                .height(mapHeight)
        ) {
            // The factory returns the remembered view. Hiding it with alpha 0 keeps it in the
            // composition, and attached, while the placeholder covers it.
            AndroidView(
                { controller.view },
                Modifier
                    .fillMaxSize()
                    .alpha(if (showOverlay) 1f else 0f)
            )
            if (!showOverlay) {
                Box(
                    Modifier
                        .fillMaxSize()
                        .background(Color(0xFFE5EBE3))
                        .testTag("map-placeholder"),
                    contentAlignment = Alignment.Center
                ) {
                    // Recording takes precedence, then an empty route, and otherwise the map is
                    // still loading.
                    Text(
                        if (recording) "正在找你的位置…" else if (points.isEmpty()) "这条轨迹没有位置记录" else "正在加载地图…",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            if (showStatus) {
                Surface(
                    Modifier
                        .align(Alignment.TopStart)
                        .padding(12.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = Color.White.copy(.94f)
                ) {
                    // Any load error replaces the default message. Without one, the text depends
                    // on whether the route has points yet.
                    Text(
                        loadError ?: if (points.isEmpty()) "附近位置 · 正在确认" else "正在加载地图…",
                        Modifier.padding(10.dp),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            if (showFit) {
                FilledTonalButton(
                    {
                        // Frames the whole route and turns following back on, so during recording
                        // the camera resumes tracking after the fit.
                        controller.fit()
                        following = true
                    },
                    Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = 12.dp, end = 12.dp),
                    colors = ButtonDefaults.filledTonalButtonColors(
                        containerColor = Color.White.copy(.95f),
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    // The label changes only when recording and the user has moved the camera
                    // away; in every other case it offers the full-route view.
                    Text(if (recording && !following) "回到轨迹" else "查看全程")
                }
            }
            Row(
                Modifier
                    .align(Alignment.BottomStart)
                    .background(Color.White.copy(.9f))
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each attribution label is clickable and opens its URL through the platform URI
                // handler.
                listOf(
                    "© OpenMapTiles" to "https://openmaptiles.org",
                    "© OpenStreetMap" to "https://www.openstreetmap.org/copyright"
                ).forEach { (label, url) ->
                    Text(
                        label,
                        Modifier
                            .clickable { uriHandler.openUri(url) }
                            .padding(vertical = 3.dp),
                        color = Color.DarkGray,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .padding(top = 6.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp)
                    .heightIn(min = 24.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                MarkerLegend("起点", StartMarkerColor)
                MarkerLegend(if (recording) "当前位置" else "终点", EndMarkerColor)
                // The photo and stop legend colours are literals here, not shared constants like
                // the start and end colours.
                MarkerLegend("拍照", 0xFF735CA3.toInt())
                MarkerLegend("可能停留", 0xFFB68A3C.toInt())
            }
            // The caller-supplied slot is drawn below the legend, in the centred column.
            mapHandle()
        }
    }
}

@Composable
private fun MarkerLegend(label: String, color: Int) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(8.dp)
                .background(Color(color), CircleShape)
        )
        // The label is kept to one line and ellipsized, so a long label cannot make the
        // SpaceBetween legend row taller.
        Text(
            label,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            minLines = 1,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Returns null if PhotoMedia yields no bitmap or if any drawing step throws. The return inside the
 * inline runCatching block exits the whole function.
 */
fun photoMarkerBitmap(file: File): Bitmap? = runCatching {
    val photo = PhotoMedia.bitmap(file, 160) ?: return null
    // The canvas is a 112-pixel square body plus a pointer below it. The tip begins at y 110,
    // overlapping the body by 2 pixels, and ends at the bottom edge, 128.
    val marker = Bitmap.createBitmap(112, 128, Bitmap.Config.ARGB_8888).apply {
        // A density of 160 is Android's baseline, where one pixel equals one dp.
        density = 160
    }
    val canvas = Canvas(marker)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE }
    canvas.drawRoundRect(RectF(0f, 0f, 112f, 112f), 14f, 14f, paint)
    val tip = Path().apply {
        moveTo(44f, 110f)
        lineTo(56f, 128f)
        lineTo(68f, 110f)
        close()
    }
    canvas.drawPath(tip, paint)
    // Centre-crops the photo to a square. Example: a 400 by 300 photo gives an edge of 300 and a
    // source rect of (50, 0, 350, 300).
    val edge = min(photo.width, photo.height)
    val source = Rect(
        (photo.width - edge) / 2,
        (photo.height - edge) / 2,
        (photo.width + edge) / 2,
        (photo.height + edge) / 2
    )
    canvas.save()
    // The photo is clipped to a rounded rect inset 6 pixels, which leaves a white border from the
    // card drawn underneath; restore removes the clip afterwards.
    canvas.clipPath(Path().apply { addRoundRect(RectF(6f, 6f, 106f, 106f), 9f, 9f, Path.Direction.CW) })
    canvas.drawBitmap(photo, source, RectF(6f, 6f, 106f, 106f), paint.apply { isFilterBitmap = true })
    canvas.restore()
    // The source photo is recycled once it has been drawn, and only the composed marker bitmap is
    // returned.
    photo.recycle()
    marker
}.getOrNull()
