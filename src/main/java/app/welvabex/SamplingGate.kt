/*
 * Decides which location fixes get recorded and numbers the unbroken runs between breaks. A fix
 * must be newer than the last seen one and have an accuracy from 0 to 50. It must also be at least
 * the configured seconds and meters past the last recorded fix, unless a break forces it through.
 */
package app.welvabex

class SamplingGate(private val settings: SamplingSettings) {

    private var recorded: Long = 0
    private var observed: Long = 0
    private var pendingGap = false
    var segment = 0
        private set

    fun providerDisabled() {
        pendingGap = true
    }

    fun accept(
        elapsed: Long,
        distanceFromRecorded: Float,
        accuracy: Float? = 0f,
    ): Boolean {
        if (elapsed <= observed) return false

        // A silence longer than gapNanos marks a break, e.g. more than 30 s at the 3 s default.
        if (observed != 0L && elapsed - observed > settings.gapNanos) pendingGap = true
        observed = elapsed

        if (accuracy == null || !accuracy.isFinite() || accuracy !in 0f..50f) {
            pendingGap = true
            return false
        }
        if (recorded != 0L && !pendingGap &&
            (elapsed - recorded < settings.seconds * 1_000_000_000L ||
                distanceFromRecorded < settings.meters)
        ) return false

        // The first fix after a break opens a new segment, while the very first recorded fix stays
        // in segment 0.
        if (pendingGap && recorded != 0L) segment++
        recorded = elapsed
        pendingGap = false
        return true
    }
}
