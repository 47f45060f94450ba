// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.module.http

/** The map's network layer, through which it loads its style, sources and tiles. */
object HttpRequestUtil {
    /** Told how each request of the map ends. */
    interface RequestListener {
        fun onSuccess(url: String)
        fun onFailure(url: String, message: String)
    }

    private var listener: RequestListener? = null

    /** Installs the listener told of every request's end; null removes it. */
    @JvmStatic
    fun setRequestListener(listener: RequestListener?) {
        this.listener = listener
    }

    /** The stand-in loads nothing itself: whoever plays the network reports each request here. */
    @JvmStatic
    fun reportSuccess(url: String) { listener?.onSuccess(url) }

    @JvmStatic
    fun reportFailure(url: String, message: String) { listener?.onFailure(url, message) }
}
