// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android

import android.content.Context

/** The map library's entry point; the app gets it once before creating a map view. */
class MapLibre private constructor(val context: Context) {
    companion object {
        private var instance: MapLibre? = null

        /** The instance for this application, made on the first call. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): MapLibre = instance?.takeIf { it.context === context.applicationContext }
            ?: MapLibre(context.applicationContext).also { instance = it }
    }
}
