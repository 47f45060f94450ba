/*
 * Asks the store to prepare a new photo entry for a track.
 */
package app.welvabex

internal fun preparePhoto(store: TrackStore, trackId: Long) = store.preparePhoto(trackId)
