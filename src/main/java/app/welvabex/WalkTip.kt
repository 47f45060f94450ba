/*
 * Pairs a tip's identifier and text with a drawable resource.
 */
package app.welvabex

data class WalkTip(
    val id: String,
    val text: String,
    val image: Int
)
