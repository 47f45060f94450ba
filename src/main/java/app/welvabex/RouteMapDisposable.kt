/*
 * Tears down the route map when a Compose DisposableEffect leaves, detaching the lifecycle
 * observer and memory callbacks before destroying the controller.
 */
package app.welvabex

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class RouteMapDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val memory: RouteMapMemoryCallbacks,
    private val controller: RouteMapController,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        context.unregisterComponentCallbacks(memory)
        // Destroy comes last, after the low-memory callback that calls into the controller's view
        // has been unregistered, so that callback cannot reach a destroyed map.
        controller.destroy()
    }
}
