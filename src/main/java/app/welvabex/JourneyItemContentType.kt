/*
 * Turns a per-event content-type function into an index-based lookup.
 */
package app.welvabex

internal class JourneyItemContentType(
    private val contentTypes: (JourneyEvent) -> Any?,
    private val items: List<JourneyEvent>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentTypes(items[index])
}
