// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.camera

import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.TILE_SIZE
import org.maplibre.android.maps.latitudeAt
import org.maplibre.android.maps.longitudeAt
import org.maplibre.android.maps.mercatorX
import org.maplibre.android.maps.mercatorY

/** Where the camera looks and how close. */
data class CameraPosition(val target: LatLng, val zoom: Double)

/** A camera move, resolved against the map it is applied to. */
fun interface CameraUpdate {
    fun getCameraPosition(map: MapLibreMap): CameraPosition
}

object CameraUpdateFactory {
    /** Moves the centre and keeps the zoom. */
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { CameraPosition(latLng, it.cameraPosition.zoom) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate { CameraPosition(latLng, zoom) }

    /** Centres the bounds and takes the largest zoom that fits them inside the view less the padding. */
    @JvmStatic
    fun newLatLngBounds(bounds: LatLngBounds, padding: Int) = CameraUpdate { map ->
        val west = mercatorX(bounds.longitudeWest)
        val east = mercatorX(bounds.longitudeEast)
        val north = mercatorY(bounds.latitudeNorth)
        val south = mercatorY(bounds.latitudeSouth)
        val tile = TILE_SIZE * map.density
        val width = max(map.width - 2 * padding, 1) / tile
        val height = max(map.height - 2 * padding, 1) / tile
        // A bounds of zero width or height is limited by the other side only.
        val zoom = min(log2(width / (east - west)), log2(height / (south - north)))
        CameraPosition(LatLng(latitudeAt((north + south) / 2), longitudeAt((west + east) / 2)), zoom)
    }
}
