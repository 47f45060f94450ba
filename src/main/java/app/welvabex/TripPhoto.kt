/*
 * Holds a track photo whose time is its capture time, or its request time when not captured.
 */
package app.welvabex

data class TripPhoto(
    val id: String,
    val trackId: Long,
    val requestedAt: Long,
    val capturedAt: Long?,
    val timeSource: String,
    val location: Sample?,
    val pending: Boolean,
    val description: String = ""
) {
    val time: Long
        get() = capturedAt ?: requestedAt
}
