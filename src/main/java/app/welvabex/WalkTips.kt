/*
 * Picks one walking tip per app session by weighted random choice, with weights from the hour,
 * month and a stored latitude band. rememberRegion saves the band, and forSession reads it back,
 * builds weights and calls choose with the last shown index so no tip repeats twice running.
 */
package app.welvabex

import android.content.Context
import java.time.LocalDateTime
import kotlin.math.abs
import kotlin.random.Random

object WalkTips {
    val all = listOf(
        WalkTip("ideas", "想不出新点子？\n出去转转，换个思路。", R.drawable.tip_ideas),
        WalkTip("trees", "想得有点累了，\n去树多的地方走走。", R.drawable.tip_trees),
        WalkTip("nearby", "不用走远，\n去看看附近的小变化。", R.drawable.tip_nearby),
        WalkTip("wander", "不赶路，也不必有目的地。\n出去走走。", R.drawable.tip_wander),
        WalkTip("look_up", "把屏幕放一会儿，\n看看眼前的世界。", R.drawable.tip_look_up),
        WalkTip("photo", "喜欢的这一刻，\n拍下来带回家。", R.drawable.tip_photo)
    )
    /**
     * Set by the first forSession call and returned on every later call.
     */
    private var session: WalkTip? = null

    // Base weights per tip by hour of day; outside the tropics the season
    // (months shifted by six in the southern band) adds to some tips.
    fun weights(hour: Int, month: Int, band: Int?) = listOf(
        when (hour) {
            in 6..10 -> 1; in 11..16 -> 4; in 17..20 -> 2; else -> 2
        },
        when (hour) {
            in 6..10 -> 3; in 11..16 -> 3; in 17..20 -> 2; else -> 0
        },
        when (hour) {
            in 6..10 -> 3; in 11..16 -> 2; in 17..20 -> 3; else -> 4
        },
        when (hour) {
            in 6..10 -> 2; in 11..16 -> 2; in 17..20 -> 4; else -> 2
        },
        when (hour) {
            in 6..10 -> 3; in 11..16 -> 3; in 17..20 -> 3; else -> 3
        },
        when (hour) {
            in 6..10 -> 2; in 11..16 -> 3; in 17..20 -> 2; else -> 0
        }
    ).toMutableList().apply {
        // The southern band shifts seasons by six months: month 1 becomes 7 and month 7 becomes 1.
        val adjusted = if (band == -1) (month + 5) % 12 + 1 else month
        // The tropical band 0, an unknown band (null) and hours outside 6..20 keep only the hourly
        // weights.
        if (band != null && band != 0 && hour in 6..20) {
            // Months 3..5 and 9..11 raise indices 1 and 5, which are the trees and photo tips in
            // all.
            if (adjusted in 3..5 || adjusted in 9..11) {
                this[1] += 2
                this[5] += 1
            }
            if (adjusted == 12 || adjusted <= 2) this[2] += 2
        }
    }

    fun choose(
        weights: List<Int>,
        previous: Int,
        ticket: (Int) -> Int = { Random.nextInt(it) }
    ): Int {
        // Zeroing the previous index stops a repeat, and -1 matches no index.
        val adjusted = weights.mapIndexed { index, weight ->
            if (index == previous) 0 else weight
        }
        var remaining = ticket(adjusted.sum())
        adjusted.forEachIndexed { index, weight ->
            remaining -= weight
            // For weights 1,0,3,2,3,2 and ticket 4, remaining goes 3,3,0,-2, so index 3 is
            // returned.
            if (remaining < 0) return index
        }
        error("Invalid random ticket")
    }

    fun forSession(context: Context): WalkTip {
        session?.let { return it }
        val prefs = context.getSharedPreferences("walk_tips", Context.MODE_PRIVATE)
        val age = System.currentTimeMillis() -
            prefs.getLong("region_time", 0)
        // The region counts only if saved within the last seven days, and a future timestamp gives
        // a negative age and is ignored.
        val known = prefs.contains("region") &&
            age in 0..604_800_000
        val now = LocalDateTime.now()
        val index = choose(
            weights(
                now.hour,
                now.monthValue,
                prefs.takeIf { known }?.getInt("region", 0)
            ),
            prefs.getInt("previous", -1)
        )
        // Stored so the next session's choice skips this index.
        prefs.edit().putInt("previous", index).apply()
        return all[index].also { session = it }
    }

    fun rememberRegion(context: Context, latitude: Double) {
        // NaN, infinite and out-of-range latitudes are not saved.
        if (!latitude.isFinite() || abs(latitude) > 90) return
        context.getSharedPreferences("walk_tips", Context.MODE_PRIVATE)
            .edit().putInt("region", band(latitude))
            .putLong("region_time", System.currentTimeMillis()).apply()
    }

    /**
     * A latitude of exactly ±23.44 falls in band 0.
     */
    fun band(latitude: Double) = when {
        latitude > 23.44 -> 1
        latitude < -23.44 -> -1
        else -> 0
    }
}
