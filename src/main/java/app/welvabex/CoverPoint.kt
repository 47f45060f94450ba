package app.welvabex

/**
 * A projected route point of a cover; x and y lie in [-0.5, 0.5] once centred.
 */
data class CoverPoint(val x: Double, val y: Double)
