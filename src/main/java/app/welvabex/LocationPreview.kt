package app.welvabex

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A position shown before the track has points; accuracy is in meters.
 */
data class PreviewFix(val lat: Double, val lon: Double, val accuracy: Float)

/**
 * Listens to the system's enabled location providers while started. The latest fix stays after
 * stop, and each fix also tells the walk tips which region the walker is in.
 */
class LocationPreview(private val activity: Activity) : LocationListener {
    private val locations = activity.getSystemService(LocationManager::class.java)
    private val mutable = MutableStateFlow<PreviewFix?>(null)
    val fix: StateFlow<PreviewFix?> = mutable.asStateFlow()
    private var listening = false

    /**
     * Does nothing without a location permission or while already listening.
     */
    fun start() {
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (listening || !granted) return
        val providers = locations.getProviders(true)
        providers.forEach { locations.requestLocationUpdates(it, 2_000L, 0f, this, Looper.getMainLooper()) }
        listening = providers.isNotEmpty()
    }

    fun stop() {
        if (listening) locations.removeUpdates(this)
        listening = false
    }

    fun close() = stop()

    /**
     * A fix without accuracy counts as imprecise.
     */
    override fun onLocationChanged(location: Location) {
        mutable.value = PreviewFix(location.latitude, location.longitude, if (location.hasAccuracy()) location.accuracy else Float.MAX_VALUE)
        WalkTips.rememberRegion(activity, location.latitude)
    }
}
