/*
 * Loads a track's route outline off the main thread and draws it as a small rounded square cover.
 * TrackRouteCover handles loading: it asks TrackStore for RouteCoverGeometry on the IO dispatcher,
 * wraps the outcome in a Result and picks a placeholder text from that state. RouteCover is
 * stateless: it paints a faint grid, then scales the geometry's centred points to fit the canvas
 * and strokes each segment with start and end markers, or shows the placeholder when there is
 * nothing to draw.
 */
package app.welvabex

import android.os.CancellationSignal
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TrackRouteCover(track: Track, store: TrackStore) {
    // A new signal is made whenever the track id or point count changes, so each load has its own
    // signal and an older one can be cancelled without touching the next.
    val cancellationSignal = remember(track.id, track.count) { CancellationSignal() }
    DisposableEffect(cancellationSignal) {
        // Runs when the key changes or the cover leaves composition, cancelling the superseded
        // signal that was handed to routeCover.
        onDispose { cancellationSignal.cancel() }
    }
    val state = produceState<Result<RouteCoverGeometry>?>(
        initialValue = null,
        key1 = track.id,
        key2 = track.count,
        key3 = cancellationSignal,
    ) {
        // Resetting to null on every restart shows the loading placeholder instead of the previous
        // track's route while the new one loads.
        value = null
        value = try {
            Result.success(withContext(Dispatchers.IO) { store.routeCover(track.id, cancellationSignal) })
        } catch (exception: CancellationException) {
            // Coroutine cancellation is rethrown so produceState stops normally; only other
            // exceptions become a failed Result.
            throw exception
        } catch (exception: Exception) {
            Result.failure(exception)
        }
    }
    RouteCover(
        geometry = state.value?.getOrNull(),
        placeholder = when {
            // Null means still loading and a failure gives the error text. A success falls through
            // to the empty-route text, whether its geometry is null or just has no segments.
            state.value == null -> "正在载入路线…"
            state.value?.isFailure == true -> "路线暂时无法载入"
            else -> "还没有记录到路线"
        },
        modifier = Modifier.testTag("route-cover-${track.id}"),
    )
}

@Composable
fun RouteCover(geometry: RouteCoverGeometry?, placeholder: String, modifier: Modifier = Modifier) {
    val routeColor = Color(0xFF245B45)
    Box(
        modifier = modifier
            .size(88.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFE5EBE3))
            .semantics {
                // Uses the same test as the canvas's early return, so screen readers hear the
                // placeholder exactly when no route is drawn.
                contentDescription = if (geometry == null || geometry.segments.isEmpty()) {
                    placeholder
                } else {
                    "路线概览，绿色起点，橙色终点"
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // Faint background grid, centred on the cover.
            val grid = 16.dp.toPx()
            // Starting at half the width modulo the step puts a line through the centre. For
            // example, an 88 px width with a 16 px step gives 44 % 16 = 12, so lines fall at 12,
            // 28, 44, 60 and 76.
            var x = size.width / 2f % grid
            while (x < size.width) {
                drawLine(
                    color = routeColor.copy(alpha = 0.035f),
                    start = Offset(x, 0f),
                    end = Offset(x, size.height),
                )
                x += grid
            }
            var y = size.height / 2f % grid
            while (y < size.height) {
                drawLine(
                    color = routeColor.copy(alpha = 0.035f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                )
                y += grid
            }

            // The grid has already been drawn, so it still shows behind the placeholder text.
            if (geometry == null || geometry.segments.isEmpty()) return@Canvas

            // Maps a route point, relative to the route centre, onto the canvas centre.
            fun CoverPoint.toOffset(scale: Double): Offset {
                return Offset(
                    x = (size.width / 2f + this.x * scale).toFloat(),
                    y = (size.height / 2f + this.y * scale).toFloat(),
                )
            }

            val padding = 16.dp.toPx()
            // Taking the smaller axis ratio keeps the aspect ratio and fits both extents inside
            // the padding. For example, 56 px of free space and a 200 by 100 extent give min(0.28,
            // 0.56) = 0.28. The 1e-5 floor avoids dividing by zero for a single point or a
            // perfectly straight horizontal or vertical route.
            val scale = minOf(
                (size.width - 2f * padding) / max(geometry.width, 1e-5),
                (size.height - 2f * padding) / max(geometry.height, 1e-5),
            )
            val path = Path()
            var vertexCount = 0
            geometry.segments.forEach { segment ->
                segment.forEachIndexed { index, point ->
                    val offset = point.toOffset(scale)
                    // Each segment starts with moveTo, so separate segments stay apart instead of
                    // being joined by a straight line.
                    if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
                    // Counts points across all segments; used below to tell a one-point route from
                    // a real line.
                    vertexCount++
                }
                if (segment.size == 1) {
                    // A single point has no line length for Canvas to stroke.
                    drawCircle(
                        color = routeColor.copy(alpha = 0.45f),
                        radius = 2.dp.toPx(),
                        center = segment.first().toOffset(scale),
                    )
                }
            }
            // A white underlay outlines the route line.
            drawPath(
                path = path,
                color = Color.White.copy(alpha = 0.8f),
                style = Stroke(width = 5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
            // Drawn after the wider white stroke so the white shows only as a border around it.
            drawPath(
                path = path,
                color = routeColor,
                style = Stroke(width = 2.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
            )

            val start = geometry.segments.first().first().toOffset(scale)
            val end = geometry.segments.last().last().toOffset(scale)
            // With a single point the end is the start, so only the start marker is drawn.
            if (vertexCount > 1) {
                drawCircle(Color.White, radius = 6.dp.toPx(), center = end)
                drawCircle(Color(0xFFC77845), radius = 4.5.dp.toPx(), center = end)
            }
            // The start marker is drawn last so it stays on top when a route ends where it began.
            drawCircle(Color.White, radius = 4.dp.toPx(), center = start)
            drawCircle(routeColor, radius = 2.5.dp.toPx(), center = start)
        }
        if (geometry == null || geometry.segments.isEmpty()) {
            Text(
                text = placeholder,
                modifier = Modifier.align(Alignment.Center).padding(8.dp),
                color = routeColor.copy(alpha = 0.65f),
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
