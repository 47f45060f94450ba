/*
 * Renders one history entry whose content row can be swiped left to uncover a fixed-width delete
 * strip behind it. During a drag, the row follows the finger through local state. On release, the
 * outcome goes out through onExpandedChange, and the caller's expanded flag then sets the resting
 * position with a 180 ms animation. Tapping collapses an expanded row and otherwise opens it, and
 * deletion is also offered as an accessibility action.
 */
package app.welvabex

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

@Composable
fun TrackHistoryRow(
    id: Long,
    title: String,
    subtitle: String,
    expanded: Boolean,
    canDelete: Boolean,
    onExpandedChange: (Boolean) -> Unit,
    onOpen: () -> Unit,
    onDelete: () -> Unit,
    cover: @Composable () -> Unit = {},
) {
    val deleteWidth = 80.dp
    // The offset and the drag deltas are in pixels, so the width is converted; at density 2.0 this
    // is 160 px.
    val deleteWidthPx = with(LocalDensity.current) { deleteWidth.toPx() }
    // expanded is not local state, so the row only stays revealed if the caller passes back the
    // value it receives through onExpandedChange.
    var isDragging by remember { mutableStateOf(false) }
    var dragOffset by remember { mutableFloatStateOf(0f) }
    // Priority: without delete permission the row is pinned at zero, an active drag follows
    // dragOffset, and otherwise expanded chooses revealed or closed.
    val targetOffset = if (!canDelete) {
        0f
    } else if (isDragging) {
        dragOffset
    } else if (expanded) {
        -deleteWidthPx
    } else {
        0f
    }
    // snap makes the row track the finger with no lag, while the tween runs only when settling
    // after release or when expanded changes from outside.
    val settleOffset by animateFloatAsState(
        targetValue = targetOffset,
        animationSpec = if (isDragging) snap() else tween(durationMillis = 180),
        label = "history action reveal",
    )
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clipToBounds()
            .testTag("track-$id"),
    ) {
        // Within one pixel of closed the strip is left out of composition, so a hidden strip
        // cannot take clicks.
        if (canDelete && settleOffset < -1f) {
            Box(
                modifier = Modifier.matchParentSize(),
                contentAlignment = Alignment.CenterEnd,
            ) {
                Box(
                    modifier = Modifier
                        .width(deleteWidth)
                        .fillMaxHeight()
                        .background(MaterialTheme.colorScheme.errorContainer)
                        .clickable(
                            onClickLabel = "删除轨迹",
                            onClick = onDelete,
                        )
                        .testTag("delete-$id"),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = "删除",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
            }
        }
        // Deltas are clamped to the range from -deleteWidthPx to 0, so the row never moves right
        // of rest or past the strip width; with 160 px, -150 plus a delta of -30 gives -160.
        val dragState = rememberDraggableState { delta ->
            dragOffset = if (!canDelete) {
                0f
            } else {
                (dragOffset + delta).coerceIn(-deleteWidthPx, 0f)
            }
        }
        // onDragStarted seeds dragOffset from settleOffset, so a drag that starts mid-animation or
        // from the revealed state continues from where the row is drawn. The opaque background
        // hides the strip under the resting row. With 160 px, a slow release at -70 passes the -64
        // threshold and reveals, while a rightward fling above 500 closes whatever the offset.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .offset { IntOffset(settleOffset.roundToInt(), 0) }
                .background(MaterialTheme.colorScheme.background)
                .draggable(
                    state = dragState,
                    orientation = Orientation.Horizontal,
                    onDragStarted = {
                        dragOffset = settleOffset
                        isDragging = true
                    },
                    onDragStopped = { velocity ->
                        // A fast left fling, or a drag past 40% of the action width, reveals the delete action
                        val shouldReveal = canDelete && (
                            velocity < -500f ||
                                (velocity <= 500f && dragOffset < -deleteWidthPx * 0.40f)
                            )
                        onExpandedChange(shouldReveal)
                        isDragging = false
                    },
                )
                .clickable(
                    onClickLabel = if (expanded) "收起操作" else "查看轨迹",
                    onClick = {
                        if (expanded) onExpandedChange(false) else onOpen()
                    },
                )
                .semantics {
                    // The action is attached only when canDelete, and returning true reports it as
                    // handled.
                    if (canDelete) {
                        customActions = listOf(
                            CustomAccessibilityAction("删除轨迹") {
                                onDelete()
                                true
                            },
                        )
                    }
                }
                .padding(horizontal = 4.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            cover()
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    text = subtitle,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
    // The divider sits outside the clipped Box, so it stays still while the content slides.
    HorizontalDivider(
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.45f),
    )
}
