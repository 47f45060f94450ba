package app.welvabex

/**
 * The status line while recording, from the seconds since the start and since the last fix.
 */
object RecordingFeedback {
    fun message(elapsedSeconds: Long, sinceFixSeconds: Long?, intervalSeconds: Int, poorFix: Boolean): String {
        // A fix is late after three intervals, and never before 30 s (the gate's gap rule).
        val late = maxOf(30L, intervalSeconds * 3L)
        return when {
            sinceFixSeconds == null && elapsedSeconds < 30 -> "正在确定你的位置…"
            sinceFixSeconds == null -> "仍在寻找位置，请到天空开阔的地方"
            sinceFixSeconds >= late -> "已有 $sinceFixSeconds 秒没有收到定位，请到天空开阔的地方"
            poorFix -> "定位精度较低，正在等待更准确的位置"
            else -> "正在记录，锁屏后也会继续"
        }
    }
}
