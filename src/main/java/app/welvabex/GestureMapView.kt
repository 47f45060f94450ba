/*
 * A map view that keeps touch gestures for itself while a finger is down, so an enclosing scroll
 * container cannot take over pans.
 */
package app.welvabex

import android.content.Context
import android.view.MotionEvent
import android.view.ViewParent
import org.maplibre.android.maps.MapLibreMapOptions
import org.maplibre.android.maps.MapView

internal class GestureMapView(context: Context) : MapView(
    context,
    MapLibreMapOptions.createFromAttributes(context).textureMode(true)
        .localIdeographFontFamilyEnabled(false),
) {
    // Stops scrolling parents from taking over map gestures until the touch ends.
    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // This is set before the map sees the down event, so the parent cannot intercept even the
        // first move events.
        if (event.actionMasked == MotionEvent.ACTION_DOWN) parent?.requestDisallowInterceptTouchEvent(true)
        val handled = super.dispatchTouchEvent(event)
        // CANCEL is included so that a gesture the system aborts still hands interception back to
        // the parent.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        return handled
    }
}
