/*
 * Wraps a MapLibre MapView and turns app state into map sources, layers and camera moves. Callers
 * push state through update, replay, overlays, preview and photoImages, which store it in fields.
 * Drawing only happens once the style has loaded, and the style callback then redraws from
 * whatever was stored before. The camera moves in one of four ways: once to a preview fix while
 * there is no route, fitting a new track, following the newest sample, or centring on a focus
 * sample. The lifecycle methods forward to the MapView at most once per transition, and destroy
 * turns later calls into no-ops.
 */
package app.welvabex

import android.graphics.Bitmap
import android.view.View
import org.maplibre.android.camera.CameraUpdateFactory
import org.maplibre.android.geometry.LatLng
import org.maplibre.android.geometry.LatLngBounds
import org.maplibre.android.maps.MapLibreMap
import org.maplibre.android.maps.MapView
import org.maplibre.android.maps.Style
import org.maplibre.android.style.expressions.Expression
import org.maplibre.android.style.layers.CircleLayer
import org.maplibre.android.style.layers.LineLayer
import org.maplibre.android.style.layers.PropertyFactory.circleColor
import org.maplibre.android.style.layers.PropertyFactory.circleRadius
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeColor
import org.maplibre.android.style.layers.PropertyFactory.circleStrokeWidth
import org.maplibre.android.style.layers.PropertyFactory.iconAllowOverlap
import org.maplibre.android.style.layers.PropertyFactory.iconAnchor
import org.maplibre.android.style.layers.PropertyFactory.iconIgnorePlacement
import org.maplibre.android.style.layers.PropertyFactory.iconImage
import org.maplibre.android.style.layers.PropertyFactory.iconOffset
import org.maplibre.android.style.layers.PropertyFactory.iconSize
import org.maplibre.android.style.layers.PropertyFactory.lineCap
import org.maplibre.android.style.layers.PropertyFactory.lineColor
import org.maplibre.android.style.layers.PropertyFactory.lineJoin
import org.maplibre.android.style.layers.PropertyFactory.lineWidth
import org.maplibre.android.style.layers.SymbolLayer
import org.maplibre.android.style.sources.GeoJsonSource
import org.maplibre.geojson.Feature
import org.maplibre.geojson.FeatureCollection
import org.maplibre.geojson.LineString
import org.maplibre.geojson.Point

/** Drives a MapLibre route map view: route line, replay progress, photos, stops and cursor. */
internal class RouteMapController(val view: MapView) {
    /**
     * Called after every frame that finishes fully rendered, so it can fire many times.
     */
    var onReady: () -> Unit = {}
    var onGesture: () -> Unit = {}
    var onPhotoClick: (TripPhoto) -> Unit = {}
    /**
     * Called after the preview fix positions the camera and after each completed fit.
     */
    var onPositioned: () -> Unit = {}
    private var photos: List<TripPhoto> = emptyList()
    private var stops: List<Stop> = emptyList()
    private var nearby: PreviewFix? = null
    /**
     * Once true it is never reset, so the preview can move the camera at most once per controller.
     */
    private var previewPositioned = false
    private var cursor: Sample? = null
    private var focus: Sample? = null
    private var id: Long? = null
    private var points: List<Sample> = emptyList()
    private var map: MapLibreMap? = null
    private var style: Style? = null
    private var destroyed = false
    /**
     * Set by update for a new track or a first batch of samples; only a completed fit clears it.
     */
    private var needsFit = false
    /**
     * Taken from each update call and cleared by a user gesture.
     */
    private var following = false
    private var replayTime: Long? = null
    /**
     * Length of the sample prefix at or before replayTime, or null when no replay is active; used
     * to skip redundant redraws.
     */
    private var progressCount: Int? = null
    private var started = false
    private var resumed = false
    /**
     * Keyed by photo id; the style holds each bitmap under the name "photo-" plus that key.
     */
    private var images: Map<String, Bitmap> = emptyMap()

    /**
     * Diffs against the previous map. Example: old {a, b} and new {b, c} with the same b bitmap
     * removes photo-a, keeps b and adds photo-c. The !== check re-adds only when the bitmap
     * instance differs. Before the style loads it just stores the map, and the style callback adds
     * every entry.
     */
    fun photoImages(value: Map<String, Bitmap>) {
        if (destroyed) return
        style?.let {
            (images.keys - value.keys).forEach { key -> it.removeImage("photo-$key") }
            value.forEach { (k, b) -> if (images[k] !== b) it.addImage("photo-$k", b) }
        }
        images = value
    }

    init {
        // Only creation is forwarded here; start and resume must be driven through start() and
        // resume().
        view.onCreate(null)
        view.addOnDidFinishRenderingFrameListener { fully, _, _ -> if (fully) onReady() }
        view.getMapAsync { readyMap ->
            if (destroyed) return@getMapAsync
            map = readyMap
            // Looks for photo features under the tap and maps their photoId back to a TripPhoto.
            // Returning true consumes the click only when a photo matched.
            readyMap.addOnMapClickListener { tap ->
                val hit = readyMap.queryRenderedFeatures(readyMap.projection.toScreenLocation(tap),
                    "photo-thumbnail", "photo-dot").firstOrNull()
                val tapped = hit?.getStringProperty("photoId")?.let { id -> photos.find { it.id == id } }
                tapped?.let { onPhotoClick(it); true } ?: false
            }
            readyMap.setPrefetchZoomDelta(0); readyMap.setMaxZoomPreference(20.0)
            readyMap.uiSettings.isAttributionEnabled = false
            readyMap.uiSettings.isLogoEnabled = false
            readyMap.uiSettings.isRotateGesturesEnabled = false
            readyMap.uiSettings.isTiltGesturesEnabled = false
            // Only user gestures stop following; the controller's own moveCamera calls do not.
            readyMap.addOnCameraMoveStartedListener {
                if (it == MapLibreMap.OnCameraMoveStartedListener.REASON_API_GESTURE) {
                    following = false
                    onGesture()
                }
            }
            // Applies a preview fix that arrived before the map was ready.
            positionPreview()
            val json = view.context.assets.open("basemap.json").bufferedReader().use { it.readText() }
            readyMap.setStyle(Style.Builder().fromJson(json)) { loaded ->
                if (destroyed) return@setStyle
                style = loaded
                // Every source is created empty here because the render methods only call
                // setGeoJson on existing sources. Layers added later draw on top, so the casing
                // sits under the route line, walked progress over it, and the cursor on top of
                // everything.
                listOf("route", "walked", "start", "end", "photos", "stops", "cursor")
                    .forEach { id -> loaded.addSource(GeoJsonSource(id, FeatureCollection.fromFeatures(emptyList()))) }
                loaded.addLayer(LineLayer("route-casing", "route").withProperties(
                    lineColor("#ffffff"), lineWidth(7f), lineCap("round"), lineJoin("round")))
                loaded.addLayer(LineLayer("route-line", "route").withProperties(
                    lineColor(StartMarkerColor), lineWidth(4f), lineCap("round"), lineJoin("round")))
                loaded.addLayer(LineLayer("walked-line", "walked").withProperties(
                    lineColor(StartMarkerColor), lineWidth(4f), lineCap("round"), lineJoin("round")))
                loaded.addLayer(CircleLayer("start-dot", "start").withProperties(
                    circleColor(StartMarkerColor), circleRadius(6f),
                    circleStrokeWidth(2f), circleStrokeColor("#ffffff")))
                loaded.addLayer(CircleLayer("end-dot", "end").withProperties(
                    circleColor(EndMarkerColor), circleRadius(7f),
                    circleStrokeWidth(2f), circleStrokeColor("#ffffff")))
                loaded.addLayer(CircleLayer("stop-dot", "stops").withProperties(
                    circleColor("#B68A3C"), circleRadius(7f), circleStrokeWidth(2f), circleStrokeColor("#ffffff")))
                loaded.addLayer(CircleLayer("photo-dot", "photos").withProperties(
                    circleColor("#735CA3"), circleRadius(10f), circleStrokeWidth(3f), circleStrokeColor("#ffffff")))
                // Images must exist before the thumbnail layer resolves each feature's "image"
                // property.
                images.forEach { (id, b) -> loaded.addImage("photo-$id", b) }
                // With overlap and placement checks on, colliding thumbnails are hidden while
                // their photo dots stay visible.
                loaded.addLayer(SymbolLayer("photo-thumbnail", "photos").withProperties(
                    iconImage(Expression.get("image")), iconSize(0.5f), iconAnchor("bottom"),
                    iconOffset(arrayOf(0f, -8f)), iconAllowOverlap(false), iconIgnorePlacement(false)))
                loaded.addLayer(CircleLayer("cursor-dot", "cursor").withProperties(
                    circleColor("#ffffff"), circleRadius(8f), circleStrokeWidth(4f),
                    circleStrokeColor(StartMarkerColor)))
                // Redraws route and overlays from state stored before the style existed.
                render()
                renderOverlays()
            }
        }
    }

    fun preview(fix: PreviewFix?) {
        if (nearby == fix) return
        nearby = fix
        positionPreview()
    }

    private fun positionPreview() {
        val value = nearby ?: return
        val readyMap = map ?: return
        // The preview only positions the camera when there is no route yet and it has not done so
        // already.
        if (points.isNotEmpty() || previewPositioned) return
        // Accuracy of 30 gives zoom 15.0, while accuracy of 250 gives the wider zoom 12.0.
        readyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(value.lat, value.lon),
            if (value.accuracy <= 100f) 15.0 else 12.0))
        previewPositioned = true
        onPositioned()
    }

    fun overlays(newPhotos: List<TripPhoto>, newStops: List<Stop>, newCursor: Sample?, newFocus: Sample?) {
        // Overlays are redrawn only when photos, stops or cursor change. Focus is tracked
        // separately and moves the camera to zoom 16 once per distinct non-null value.
        if (photos != newPhotos || stops != newStops || cursor != newCursor) {
            photos = newPhotos; stops = newStops; cursor = newCursor; renderOverlays()
        }
        if (focus == newFocus) return
        focus = newFocus
        newFocus?.let { sample ->
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(sample.lat, sample.lon), 16.0))
        }
    }

    private fun renderOverlays() {
        // Does nothing until the style has loaded; the style callback calls it again.
        style?.getSourceAs<GeoJsonSource>("photos")?.setGeoJson(FeatureCollection.fromFeatures(
            // Pending photos and photos without a location are left off the map.
            photos.filterNot { it.pending }.mapNotNull { photo ->
                photo.location?.pointFeature()?.apply {
                    addStringProperty("photoId", photo.id); addStringProperty("image", "photo-${photo.id}")
                }
            }))
        style?.getSourceAs<GeoJsonSource>("stops")?.setGeoJson(FeatureCollection.fromFeatures(stops.map { it.point.pointFeature() }))
        // A null cursor clears the cursor source.
        style?.getSourceAs<GeoJsonSource>("cursor")?.setGeoJson(FeatureCollection.fromFeatures(listOfNotNull(cursor?.pointFeature())))
    }

    /**
     * GeoJSON points take longitude first.
     */
    private fun Sample.pointFeature() = Feature.fromGeometry(Point.fromLngLat(lon, lat))

    fun update(trackId: Long?, samples: List<Sample>, follow: Boolean) {
        if (destroyed) return
        // Uses list equality, so a new but equal sample list does not redraw.
        val changed = samples != points || id != trackId
        // Example: with points empty and three incoming samples, needsFit becomes true even for
        // the same track id.
        if (id != trackId || (points.isEmpty() && samples.isNotEmpty())) needsFit = true
        id = trackId; points = samples; following = follow
        // Changing only the follow flag does not move the camera until the samples or track
        // change.
        if (changed) render()
    }

    private fun render() {
        val loaded = style ?: return
        // Each segment that routeSegments returns becomes its own LineString feature.
        val lines = FeatureCollection.fromFeatures(routeSegments(points).map { segment ->
            Feature.fromGeometry(LineString.fromLngLats(segment.map { Point.fromLngLat(it.lon, it.lat) }))
        })
        loaded.getSourceAs<GeoJsonSource>("route")?.setGeoJson(lines)
        // Recomputes the walked line against the new points using the stored replay time.
        renderProgress()
        loaded.renderMarker("start", points.firstOrNull())
        loaded.renderMarker("end", points.lastOrNull())
        // A pending fit takes precedence over following.
        if (needsFit) return fit()
        // Following pans to the last sample and keeps the current zoom.
        if (following) points.lastOrNull()?.let {
            map?.moveCamera(CameraUpdateFactory.newLatLng(LatLng(it.lat, it.lon)))
        }
    }

    private fun Style.renderMarker(id: String, sample: Sample?) {
        getSourceAs<GeoJsonSource>(id)?.setGeoJson(FeatureCollection.fromFeatures(
            listOfNotNull(sample?.let { Feature.fromGeometry(Point.fromLngLat(it.lon, it.lat)) })))
    }

    fun replay(time: Long?) {
        // takeWhile counts the leading samples only. Example: times 10, 20, 30 with time 25 give
        // 2; a null time gives null.
        val count = time?.let { throughTime -> points.takeWhile { it.time <= throughTime }.size }
        // Stored even when the count is unchanged, so later renders use the latest time.
        replayTime = time
        if (progressCount == count) return
        progressCount = count
        renderProgress()
    }

    private fun renderProgress() {
        val loaded = style ?: return
        loaded.getLayerAs<LineLayer>("route-line")?.setProperties(
            lineColor(if (replayTime == null) StartMarkerColor else -4863300))
        val ended = replayTime
        // The same prefix that replay counted.
        val walked = if (ended == null) emptyList() else points.takeWhile { it.time <= ended }
        val lines = FeatureCollection.fromFeatures(routeSegments(walked).map { segment ->
            Feature.fromGeometry(LineString.fromLngLats(segment.map { Point.fromLngLat(it.lon, it.lat) }))
        })
        loaded.getSourceAs<GeoJsonSource>("walked")?.setGeoJson(lines)
    }

    fun fit() {
        if (points.isEmpty() || destroyed) return
        // Until the view has a size, bounds cannot be fitted to it.
        if (view.width == 0 || view.height == 0) {
            // No size yet; retry after the next layout pass with a one-shot listener.
            view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(
                    v: View, left: Int, top: Int, right: Int, bottom: Int,
                    oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int,
                ) {
                    // Removed first so the listener runs only once.
                    v.removeOnLayoutChangeListener(this)
                    if (!destroyed) fit()
                }
            })
            return
        }
        // Without a map, needsFit stays set so a later render retries.
        val readyMap = map ?: return
        // Duplicate points are collapsed so a route of identical points takes the single-point
        // branch instead of degenerate bounds.
        val vertices = points.map { LatLng(it.lat, it.lon) }.distinct()
        if (vertices.size == 1) {
            readyMap.moveCamera(CameraUpdateFactory.newLatLngZoom(vertices.single(), 16.0))
        } else {
            // 48 dp of padding converted to pixels; a density of 2.75 gives 132.
            val inset = (48f * view.resources.displayMetrics.density).toInt()
            readyMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                LatLngBounds.Builder().includes(vertices).build(), inset))
        }
        needsFit = false
        onPositioned()
    }

    /**
     * Flags make each call idempotent. Resume implies start and stop implies pause, so the MapView
     * sees transitions in order.
     */
    fun start() { if (!started && !destroyed) { view.onStart(); started = true } }
    fun resume() { start(); if (!resumed && !destroyed) { view.onResume(); resumed = true } }
    fun pause() { if (resumed) { view.onPause(); resumed = false } }
    fun stop() { pause(); if (started) { view.onStop(); started = false } }
    /**
     * Stops first, then clears map and style so every render and camera path returns early.
     */
    fun destroy() {
        if (destroyed) return
        stop()
        view.onDestroy()
        destroyed = true
        map = null
        style = null
    }
}
