/*
 * Gives the key for an index by applying the per-event key function.
 */
package app.welvabex

internal class JourneyItemKey(
    private val keys: (JourneyEvent) -> Any,
    private val items: List<JourneyEvent>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = keys(items[index])
}
