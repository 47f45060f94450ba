/*
 * Holds the recording interval and minimum distance and stores them in the "sampling" preferences.
 * On load, any stored value outside the offered choices falls back to 3 seconds or 0 meters.
 */
package app.welvabex

import android.content.Context
import kotlin.math.max

data class SamplingSettings(
    val seconds: Int = 3,
    val meters: Int = 0,
) {
    /** 記録間隔の3倍（最短30秒）が空いたら途切れたとみなす。 */
    val gapNanos: Long get() = max(30L, seconds * 3L) * 1_000_000_000L

    /**
     * apply writes in the background, so save returns before the values reach disk.
     */
    fun save(context: Context) = context.getSharedPreferences("sampling", Context.MODE_PRIVATE).edit()
        .putInt("seconds", seconds).putInt("meters", meters).apply()

    companion object {
        val intervals = listOf(1, 3, 5, 10, 30)
        val distances = listOf(0, 5, 10)

        // A stored 7 seconds is not in intervals, so the loaded setting becomes 3.
        fun load(context: Context): SamplingSettings {
            val p = context.getSharedPreferences("sampling", Context.MODE_PRIVATE)
            val seconds = p.getInt("seconds", 3)
            val meters = p.getInt("meters", 0)
            return SamplingSettings(
                seconds = if (seconds in intervals) seconds else 3,
                meters = if (meters in distances) meters else 0,
            )
        }
    }
}
