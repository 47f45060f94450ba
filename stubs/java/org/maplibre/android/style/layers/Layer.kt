// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.style.layers

import org.maplibre.android.style.expressions.Expression

/** A style layer drawing one source; keeps the properties set on it by name. */
abstract class Layer internal constructor(val id: String, val sourceId: String) {
    private val values = mutableMapOf<String, Any?>()
    val properties: Map<String, Any?> get() = values

    fun setProperties(vararg properties: PropertyValue<*>) = properties.forEach { values[it.name] = it.value }

    fun withProperties(vararg properties: PropertyValue<*>): Layer = apply { setProperties(*properties) }
}

class LineLayer(id: String, sourceId: String) : Layer(id, sourceId)

class CircleLayer(id: String, sourceId: String) : Layer(id, sourceId)

class SymbolLayer(id: String, sourceId: String) : Layer(id, sourceId)

/** One layout or paint property and its value, kept as given. */
class PropertyValue<T> internal constructor(val name: String, val value: T)

object PropertyFactory {
    fun lineColor(value: String) = PropertyValue("line-color", value)
    fun lineColor(value: Int) = PropertyValue("line-color", value)
    fun lineWidth(value: Float) = PropertyValue("line-width", value)
    fun lineCap(value: String) = PropertyValue("line-cap", value)
    fun lineJoin(value: String) = PropertyValue("line-join", value)
    fun circleColor(value: String) = PropertyValue("circle-color", value)
    fun circleColor(value: Int) = PropertyValue("circle-color", value)
    fun circleRadius(value: Float) = PropertyValue("circle-radius", value)
    fun circleStrokeColor(value: String) = PropertyValue("circle-stroke-color", value)
    fun circleStrokeColor(value: Int) = PropertyValue("circle-stroke-color", value)
    fun circleStrokeWidth(value: Float) = PropertyValue("circle-stroke-width", value)
    fun iconImage(value: Expression) = PropertyValue("icon-image", value)
    fun iconSize(value: Float) = PropertyValue("icon-size", value)
    fun iconAnchor(value: String) = PropertyValue("icon-anchor", value)
    fun iconOffset(value: Array<Float>) = PropertyValue("icon-offset", value)
    fun iconAllowOverlap(value: Boolean) = PropertyValue("icon-allow-overlap", value)
    fun iconIgnorePlacement(value: Boolean) = PropertyValue("icon-ignore-placement", value)
}
