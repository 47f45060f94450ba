package app.welvabex

/**
 * What the store holds: every track (newest first), the status message, photos and notes.
 */
data class RecorderState(
    val tracks: List<Track> = emptyList(),
    val message: String = "准备出发",
    val photos: List<TripPhoto> = emptyList(),
    val notes: List<TripNote> = emptyList(),
) {
    /**
     * The track still recording, or null when idle.
     */
    val active: Track? get() = tracks.firstOrNull { it.status == "recording" }
}
