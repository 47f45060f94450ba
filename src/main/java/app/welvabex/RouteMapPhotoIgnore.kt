/*
 * A photo handler that does nothing and always returns null.
 */
package app.welvabex

internal object RouteMapPhotoIgnore : (TripPhoto) -> Nothing? {
    override fun invoke(photo: TripPhoto): Nothing? = null
}
