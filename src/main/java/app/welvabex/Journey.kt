/*
 * Measures a track from its time-ordered samples and finds a reliable fix near a given moment.
 * analyze walks the list once: it adds haversine distance only between continuous neighbours,
 * counts every break as a gap, and grows a candidate stop until a fix leaves its radius, turns
 * unreliable or the track breaks. positionAt and photoPosition both reject fixes that fail
 * Gpx.isValid or lack an accuracy of 50 m or better.
 */
package app.welvabex

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal object Journey {
    const val STOP_DURATION = 2 * 60 * 1_000L
    const val STOP_RADIUS = 30.0
    const val MAX_GAP = 90 * 1_000L

    /**
     * Haversine on a sphere of radius 6,371,000 m; h is clamped to 0..1 so rounding error cannot
     * push asin outside its domain.
     */
    fun distance(a: Sample, b: Sample): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h =
            sin(dLat / 2).pow(2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
        return 2 * 6_371_000 * asin(sqrt(h.coerceIn(0.0, 1.0)))
    }

    /**
     * Needs the same segment and a forward step of 1 ms to 90 s, so duplicate or out-of-order
     * timestamps count as breaks.
     */
    fun continuous(a: Sample, b: Sample): Boolean = a.segment == b.segment && b.time - a.time in 1..MAX_GAP

    fun analyze(points: List<Sample>): JourneyAnalysis {
        var meters = 0.0
        var gaps = 0
        val stops = mutableListOf<Stop>()
        var stopStart: Sample? = null
        var stopEnd: Sample? = null

        fun finishStop() {
            val start = stopStart
            val end = stopEnd
            // A stop counts only when it lasts at least two minutes; shorter clusters are dropped
            // silently.
            if (start != null && end != null && end.time - start.time >= STOP_DURATION) {
                stops += Stop(start.time, end.time, start)
            }
            stopStart = null
            stopEnd = null
        }

        points.forEachIndexed { index, point ->
            val previous = points.getOrNull(index - 1)
            if (previous != null) {
                if (continuous(previous, point)) {
                    meters += distance(previous, point)
                } else {
                    gaps++
                    finishStop()
                }
            }

            // A fix with no accuracy or worse than 35 m still adds distance above, but it ends any
            // running stop.
            if (point.accuracy == null || point.accuracy > 35f || !Gpx.isValid(point)) {
                finishStop()
                return@forEachIndexed
            }
            val start = stopStart
            // The stop is anchored at its first fix, so drifting more than 30 m from it closes the
            // stop and this point opens a new one.
            if (start != null && distance(start, point) > STOP_RADIUS) finishStop()
            if (stopStart == null) stopStart = point
            stopEnd = point
        }
        finishStop()
        return JourneyAnalysis(meters, stops, gaps)
    }

    fun positionAt(points: List<Sample>, time: Long): Sample? {
        val index =
            points.indexOfLast { it.time <= time }
                .takeIf { it >= 0 }
                ?: return null
        val sample = points[index]
        if (!Gpx.isValid(sample) || sample.accuracy == null || sample.accuracy > 50f) return null
        if (time == sample.time) return sample

        // The last fix is accepted for up to 30 s after its time; earlier fixes must also be
        // continuous with the one that follows.
        val next = points.getOrNull(index + 1) ?: return sample.takeIf { time - sample.time <= 30 * 1_000L }
        return sample.takeIf { continuous(sample, next) && time - sample.time <= 30 * 1_000L }
    }

    fun photoPosition(points: List<Sample>, time: Long): Sample? =
        points.filter {
            Gpx.isValid(it) && it.accuracy != null && it.accuracy <= 50f && abs(it.time - time) <= 30_000
        }.minByOrNull { abs(it.time - time) }
}
