/*
 * Returns null as the content type for every event, whatever its fields.
 */
package app.welvabex

internal object JourneyItemNoContentType : (JourneyEvent) -> Any? {
    override fun invoke(item: JourneyEvent): Any? = null
}
