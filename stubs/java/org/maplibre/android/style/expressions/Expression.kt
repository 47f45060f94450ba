// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.expressions

/** A style expression, kept as its operator and argument. */
class Expression private constructor(val operator: String, val argument: String) {
    companion object {
        /** The value of a feature's property. */
        @JvmStatic
        fun get(key: String) = Expression("get", key)
    }
}
