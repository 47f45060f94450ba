/*
 * A text note tied to a track and time, optionally with a location.
 */
package app.welvabex

data class TripNote(
    val id: String,
    val trackId: Long,
    val time: Long,
    val text: String,
    val location: Sample?,
)
