package app.welvabex

/**
 * The status line while recording, from the seconds since the start and since the last fix.
 */
object RecordingFeedback {
    fun message(elapsedSeconds: Long, sinceFixSeconds: Long?, intervalSeconds: Int, poorFix: Boolean): String {
        // A fix is late from the gate's gap threshold on: three intervals, at least 30 s.
        val late = SamplingSettings(seconds = intervalSeconds).gapNanos / 1_000_000_000
        return when {
            sinceFixSeconds == null && elapsedSeconds < 30 -> "正在确定你的位置…"
            sinceFixSeconds == null -> "仍在寻找位置，请到天空开阔的地方"
            sinceFixSeconds >= late -> "已有 $sinceFixSeconds 秒没有收到定位，请到天空开阔的地方"
            poorFix -> "定位精度较低，正在等待更准确的位置"
            else -> "正在记录，锁屏后也会继续"
        }
    }
}
