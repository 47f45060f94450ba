// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.graphics.PointF
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.hypot

/** Called once the map is ready to use; always posted on the main looper. */
fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

/** Options fixed when the view is made. */
class MapLibreMapOptions private constructor() {
    var textureMode = false
        private set
    var localIdeographFontFamilyEnabled = true
        private set

    fun textureMode(enabled: Boolean) = apply { textureMode = enabled }

    fun localIdeographFontFamilyEnabled(enabled: Boolean) = apply { localIdeographFontFamilyEnabled = enabled }

    companion object {
        @JvmStatic
        fun createFromAttributes(context: Context) = MapLibreMapOptions()
    }
}

/**
 * The map's view: a plain, empty layout. A tap becomes a map click at that point; a drag pans the
 * camera as a gesture.
 */
open class MapView(context: Context, val options: MapLibreMapOptions) : FrameLayout(context) {
    /** Told when a frame is drawn; the stand-in reports one fully rendered frame once a style is set. */
    fun interface OnDidFinishRenderingFrameListener {
        fun onDidFinishRenderingFrame(fully: Boolean, frameEncodingTime: Double, frameRenderingTime: Double)
    }

    private val map = MapLibreMap(this)
    private val frameListeners = mutableListOf<OnDidFinishRenderingFrameListener>()
    private val main = Handler(Looper.getMainLooper())
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var last: PointF? = null
    private var dragging = false
    var destroyed = false
        private set

    fun onCreate(savedInstanceState: Bundle?) = Unit
    fun onStart() = Unit
    fun onResume() = Unit
    fun onPause() = Unit
    fun onStop() = Unit
    fun onLowMemory() = Unit

    /** After this no callback reaches the app. */
    fun onDestroy() {
        destroyed = true
    }

    fun getMapAsync(callback: OnMapReadyCallback) = later { callback.onMapReady(map) }

    fun addOnDidFinishRenderingFrameListener(listener: OnDidFinishRenderingFrameListener) {
        frameListeners += listener
    }

    /** Runs the action posted on the main looper, unless the view is destroyed by then. */
    internal fun later(action: () -> Unit) {
        main.post { if (!destroyed) action() }
    }

    internal fun renderedFully() = frameListeners.toList().forEach { it.onDidFinishRenderingFrame(true, 0.0, 0.0) }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val point = PointF(event.x, event.y)
        val from = last
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { last = point; dragging = false }
            MotionEvent.ACTION_MOVE -> if (from != null) {
                if (!dragging && hypot(point.x - from.x, point.y - from.y) > touchSlop) {
                    dragging = true
                    map.gestureStarted()
                }
                if (dragging) { map.panBy(point.x - from.x, point.y - from.y); last = point }
            }
            MotionEvent.ACTION_UP -> { if (from != null && !dragging) map.click(point); last = null }
            MotionEvent.ACTION_CANCEL -> last = null
        }
        return true
    }
}
