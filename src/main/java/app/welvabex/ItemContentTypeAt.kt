/*
 * Maps a list index to the content type of that list's item.
 */
package app.welvabex

class ItemContentTypeAt(
    private val type: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return type.invoke(items[index])
    }
}
