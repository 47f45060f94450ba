// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.geometry

/** A geographic position in degrees. */
data class LatLng(val latitude: Double, val longitude: Double)

/** The box spanning a set of positions. */
data class LatLngBounds(
    val latitudeNorth: Double,
    val latitudeSouth: Double,
    val longitudeEast: Double,
    val longitudeWest: Double,
) {
    class Builder {
        private val points = mutableListOf<LatLng>()

        fun includes(latLngs: List<LatLng>) = apply { points += latLngs }

        fun build() = LatLngBounds(points.maxOf { it.latitude }, points.minOf { it.latitude },
            points.maxOf { it.longitude }, points.minOf { it.longitude })
    }
}
