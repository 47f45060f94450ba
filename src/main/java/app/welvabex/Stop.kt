package app.welvabex

/** 停滞区間。 */
data class Stop(val start: Long, val end: Long, val point: Sample)
