/*
 * Content-type function that returns null for every item it receives.
 */
package app.welvabex

object NullItemContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
