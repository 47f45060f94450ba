// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection

/** A style source, named by its id. */
abstract class Source internal constructor(val id: String)

/** A source of GeoJSON features; keeps the latest set handed to it. */
class GeoJsonSource(id: String, features: FeatureCollection) : Source(id) {
    var features: List<Feature> = features.features().orEmpty()
        private set

    fun setGeoJson(features: FeatureCollection) {
        this.features = features.features().orEmpty()
    }
}
