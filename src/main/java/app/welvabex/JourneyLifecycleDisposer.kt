/*
 * Ends a lifecycle subscription when the Compose effect that returned this result leaves
 * composition, by removing the observer from the lifecycle it was added to.
 */
package app.welvabex

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

internal class JourneyLifecycleDisposer(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
