/*
 * One location fix; nullable fields hold readings the fix may lack.
 */
package app.welvabex

data class Sample(
    val time: Long,
    val lat: Double,
    val lon: Double,
    val segment: Int,
    val accuracy: Float?,
    val speed: Float?,
    val ellipsoidAltitude: Double?,
    val mslAltitude: Double?,
)
