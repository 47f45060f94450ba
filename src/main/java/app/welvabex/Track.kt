/*
 * Summary of one track: start, optional end, status and a count.
 */
package app.welvabex

data class Track(
    val id: Long,
    val started: Long,
    val ended: Long?,
    val status: String,
    val count: Int,
)
