// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.graphics.Bitmap
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/** A loaded style: its JSON and the sources, layers (in stacking order) and images added to it. */
class Style internal constructor(val json: String) {
    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    class Builder {
        internal var json = ""

        fun fromJson(json: String) = apply { this.json = json }
    }

    private val sources = mutableMapOf<String, Source>()
    private val images = mutableMapOf<String, Bitmap>()
    private val stack = mutableListOf<Layer>()
    val layers: List<Layer> get() = stack

    fun addSource(source: Source) {
        sources[source.id] = source
    }

    fun addLayer(layer: Layer) {
        stack += layer
    }

    fun addImage(name: String, image: Bitmap) {
        images[name] = image
    }

    fun removeImage(name: String) {
        images.remove(name)
    }

    fun getImage(name: String): Bitmap? = images[name]

    @Suppress("UNCHECKED_CAST")
    fun <T : Source> getSourceAs(id: String): T? = sources[id] as T?

    @Suppress("UNCHECKED_CAST")
    fun <T : Layer> getLayerAs(id: String): T? = stack.find { it.id == id } as T?
}
