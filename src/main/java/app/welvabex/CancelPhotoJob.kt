/*
 * Releases a prepared photo by completing it as unsuccessful.
 */
package app.welvabex

internal fun cancelPhoto(store: TrackStore, photo: TripPhoto) = finishPhoto(store, photo.id, false)
