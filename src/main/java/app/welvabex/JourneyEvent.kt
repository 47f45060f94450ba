/*
 * A timed text entry that may carry a sample, photo or note.
 */
package app.welvabex

internal data class JourneyEvent(
    val key: String,
    val time: Long,
    val text: String,
    val point: Sample?,
    val photo: TripPhoto? = null,
    val note: TripNote? = null,
)
