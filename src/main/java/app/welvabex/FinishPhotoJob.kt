/*
 * Hands a photo's success or failure to the store's completion step.
 */
package app.welvabex

internal fun finishPhoto(store: TrackStore, id: String, success: Boolean) {
    store.completePhoto(id, success)
}
