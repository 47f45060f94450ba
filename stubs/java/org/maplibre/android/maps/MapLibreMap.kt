// Stand-in for MapLibre Android's native map, which cannot load on the JVM. Written from this app's
// calls (RouteMapController, GestureMapView, MapNetwork): it keeps what the app hands it and draws nothing.
package org.maplibre.android.maps

import android.graphics.PointF
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.tan
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.Point

/** Web Mercator tile edge in dp at zoom 0. */
internal const val TILE_SIZE = 512.0

/** A tap within this many dp of a point feature hits it. */
private const val HIT_RADIUS = 24.0

/** Web Mercator x of a longitude, 0 to 1 from west to east. */
internal fun mercatorX(longitude: Double) = (longitude + 180) / 360

/** Web Mercator y of a latitude, 0 to 1 from north to south. */
internal fun mercatorY(latitude: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(latitude) / 2)) / (2 * PI)

internal fun longitudeAt(x: Double) = x * 360 - 180

internal fun latitudeAt(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)

/** The map behind a [MapView]: camera, style and listeners. */
class MapLibreMap internal constructor(private val view: MapView) {
    fun interface OnMapClickListener {
        /** True when the click was handled. */
        fun onMapClick(point: LatLng): Boolean
    }

    fun interface OnCameraMoveStartedListener {
        fun onCameraMoveStarted(reason: Int)

        companion object {
            const val REASON_API_GESTURE = 1
        }
    }

    private val clickListeners = mutableListOf<OnMapClickListener>()
    private val moveStartedListeners = mutableListOf<OnCameraMoveStartedListener>()
    private var maxZoom = 25.5
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 0.0)
        private set
    var style: Style? = null
        private set
    val uiSettings = UiSettings()
    val projection = Projection(this)
    internal val width get() = view.width
    internal val height get() = view.height
    internal val density get() = view.resources.displayMetrics.density.toDouble()

    /** The stand-in loads no tiles, so there is nothing to prefetch. */
    fun setPrefetchZoomDelta(delta: Int) = Unit

    fun setMaxZoomPreference(zoom: Double) {
        maxZoom = zoom
    }

    fun moveCamera(update: CameraUpdate) {
        val position = update.getCameraPosition(this)
        cameraPosition = position.copy(zoom = position.zoom.coerceIn(0.0, maxZoom))
    }

    /** Loads the style, then calls back and reports a fully rendered frame, each posted on the main looper. */
    fun setStyle(builder: Style.Builder, callback: Style.OnStyleLoaded) = view.later {
        Style(builder.json).let { style = it; callback.onStyleLoaded(it) }
        view.later { view.renderedFully() }
    }

    fun addOnMapClickListener(listener: OnMapClickListener) {
        clickListeners += listener
    }

    fun addOnCameraMoveStartedListener(listener: OnCameraMoveStartedListener) {
        moveStartedListeners += listener
    }

    /** Point features of the named layers' GeoJSON sources near the screen point, topmost layer first. */
    fun queryRenderedFeatures(point: PointF, vararg layerIds: String): List<Feature> {
        val loaded = style ?: return emptyList()
        return loaded.layers.filter { it.id in layerIds }.reversed()
            .flatMap { loaded.getSourceAs<GeoJsonSource>(it.sourceId)?.features.orEmpty() }
            .filter { feature ->
                val at = (feature.geometry() as? Point)?.let {
                    projection.toScreenLocation(LatLng(it.latitude(), it.longitude()))
                }
                at != null && hypot(at.x - point.x, at.y - point.y) <= HIT_RADIUS * density
            }
    }

    internal fun click(point: PointF) {
        val at = projection.fromScreenLocation(point)
        clickListeners.toList().any { it.onMapClick(at) }
    }

    internal fun gestureStarted() =
        moveStartedListeners.toList().forEach { it.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_API_GESTURE) }

    /** Moves the camera so the map follows a finger that moved by (dx, dy) pixels. */
    internal fun panBy(dx: Float, dy: Float) {
        val target = projection.fromScreenLocation(PointF(width / 2f - dx, height / 2f - dy))
        cameraPosition = cameraPosition.copy(target = target)
    }

    /** World size in pixels at the camera's zoom. */
    internal fun worldSize() = TILE_SIZE * density * 2.0.pow(cameraPosition.zoom)
}

/** Screen pixels against positions, from the camera and the view size. */
class Projection internal constructor(private val map: MapLibreMap) {
    fun toScreenLocation(point: LatLng): PointF {
        val target = map.cameraPosition.target
        val world = map.worldSize()
        return PointF(
            (map.width / 2.0 + (mercatorX(point.longitude) - mercatorX(target.longitude)) * world).toFloat(),
            (map.height / 2.0 + (mercatorY(point.latitude) - mercatorY(target.latitude)) * world).toFloat(),
        )
    }

    fun fromScreenLocation(point: PointF): LatLng {
        val target = map.cameraPosition.target
        val world = map.worldSize()
        return LatLng(latitudeAt(mercatorY(target.latitude) + (point.y - map.height / 2.0) / world),
            longitudeAt(mercatorX(target.longitude) + (point.x - map.width / 2.0) / world))
    }
}

/** Switches for the map's own controls and gestures. */
class UiSettings internal constructor() {
    var isAttributionEnabled = true
    var isLogoEnabled = true
    var isRotateGesturesEnabled = true
    var isTiltGesturesEnabled = true
}
