/*
 * Totals from Journey.analyze: continuous distance, qualifying stops and break count.
 */
package app.welvabex

internal data class JourneyAnalysis(
    val distanceMeters: Double,
    val stops: List<Stop>,
    val gaps: Int,
)
