/*
 * Turns a vertical drag into an expanded or collapsed flag by summing drag deltas and deciding
 * only when the drag ends.
 */
package app.welvabex

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp

// Expands on a downward drag past 24dp, collapses on an upward one.
internal class JourneyVerticalDragHandler(
    private val expanded: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared by the callbacks and reset at each drag start, so every gesture is judged on its
        // own net movement: 30dp down then 10dp up nets 20dp and leaves the flag alone.
        var total = 0f
        // Each change is consumed so other pointer handlers don't act on it too.
        detectVerticalDragGestures(
            onDragStart = { total = 0f },
            onDragEnd = {
                if (total > 24.dp.toPx()) expanded.value = true
                else if (total < -24.dp.toPx()) expanded.value = false
            },
            onVerticalDrag = { change, dragAmount ->
                change.consume()
                total += dragAmount
            },
        )
    }
}
