/*
 * Projects a track's valid samples with Web Mercator and scales them into a shape centred on the
 * origin whose longer side spans at most 1. Runs break where the segment changes, where time gaps
 * or goes backwards, where longitude jumps over 180°, or where invalid samples were skipped.
 * checkCancellation is called for each sample so a caller can abort work on a long track.
 */
package app.welvabex

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.tan

class RouteCoverGeometry(
    points: List<Sample>,
    checkCancellation: () -> Unit = {},
) {
    val width: Double
    val height: Double
    val segments: List<List<CoverPoint>>

    init {
        val valid = points.withIndex().filter { (_, point) ->
            checkCancellation()
            Gpx.isValid(point)
        }
        val samples = valid.map { it.value }
        val referenceLon = samples.firstOrNull()?.lon ?: 0.0
        // Web Mercator projection, longitudes taken relative to the first sample
        val projected = samples.map { sample ->
            checkCancellation()
            val longitude =
                ((sample.lon - referenceLon + 540.0) % 360.0) - 180.0
            val latitude = sample.lat.coerceIn(-85.05112878, 85.05112878) * PI / 180.0
            CoverPoint(
                x = longitude * PI / 180.0,
                y = -ln(tan(PI / 4.0 + latitude / 2.0)),
            )
        }
        val minimumX = projected.minOfOrNull(CoverPoint::x) ?: 0.0
        val maximumX = projected.maxOfOrNull(CoverPoint::x) ?: 0.0
        val minimumY = projected.minOfOrNull(CoverPoint::y) ?: 0.0
        val maximumY = projected.maxOfOrNull(CoverPoint::y) ?: 0.0
        val spanX = maximumX - minimumX
        val spanY = maximumY - minimumY
        // The larger span maps to 1; the floor avoids dividing by zero for a single point or a
        // repeated position.
        val scale = max(spanX, spanY).coerceAtLeast(1e-6)
        width = spanX / scale
        height = spanY / scale
        segments = buildList<MutableList<CoverPoint>> {
            samples.forEachIndexed { index, sample ->
                checkCancellation()
                val previous = samples.getOrNull(index - 1)
                val isNewRun = previous == null || sample.segment != previous.segment ||
                    sample.time - previous.time > Journey.MAX_GAP ||
                    sample.time <= previous.time ||
                    abs(sample.lon - previous.lon) > 180.0 ||
                    index > 0 && valid[index].index != valid[index - 1].index + 1
                if (isNewRun) add(mutableListOf())
                val point = projected[index]
                last() += CoverPoint(
                    x = (point.x - (minimumX + maximumX) / 2.0) / scale,
                    y = (point.y - (minimumY + maximumY) / 2.0) / scale,
                )
            }
        }
    }

}
