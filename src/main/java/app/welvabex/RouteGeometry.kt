/*
 * Splits samples into drawable runs at segment changes, time gaps over Journey.MAX_GAP or
 * antimeridian jumps, then drops runs with fewer than two points.
 */
package app.welvabex

import kotlin.math.abs

fun routeSegments(points: List<Sample>): List<List<Sample>> = buildList<MutableList<Sample>> {
    points.forEach { point ->
        val previous = lastOrNull()?.lastOrNull()
        if (previous == null || previous.segment != point.segment ||
            point.time - previous.time > Journey.MAX_GAP ||
            abs(previous.lon - point.lon) > 180.0
        ) {
            add(mutableListOf())
        }
        last() += point
    }
}.filter { it.size >= 2 }
