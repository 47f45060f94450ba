/*
 * Forwards the system low-memory signal to the controller's map view and ignores configuration
 * changes.
 */
package app.welvabex

import android.content.ComponentCallbacks
import android.content.res.Configuration

internal class RouteMapMemoryCallbacks(private val controller: RouteMapController) : ComponentCallbacks {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit
    override fun onLowMemory() { controller.view.onLowMemory() }
}
