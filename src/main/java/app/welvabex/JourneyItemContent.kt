/*
 * Renders one row of a journey list from an indexed event and, when tapped, moves the caller's
 * shared playback and review state to that event. The caller owns all the MutableState holders
 * this class keeps. invoke reads items[index] on each composition and draws the clock time and
 * text, then an optional photo, its description and a note. The click handler pauses playback
 * first, then seeks, enters review mode and focuses the event's point. Finally it opens the
 * event's photo or note if the event has one.
 */
package app.welvabex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class JourneyItemContent(
    private val items: List<JourneyEvent>,
    private val playTime: MutableLongState,
    private val track: Track,
    private val end: Long,
    private val noteId: MutableState<String?>,
    private val noteTime: MutableLongState,
    private val noteText: MutableState<String>,
    private val noteEditor: MutableState<Boolean>,
    private val playing: MutableState<Boolean>,
    private val reviewing: MutableState<Boolean>,
    private val focus: MutableState<Sample?>,
    private val image: MutableState<TripPhoto?>,
    private val editError: MutableState<String?>,
    private val store: TrackStore,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // index must lie within items, or the lookup throws IndexOutOfBoundsException.
        val event = items[index]
        Column(
            Modifier.fillMaxWidth().clickable {
                playing.value = false
                // Clamps the seek to the track's span, so with started 1000 and end 5000 an event
                // at 6000 seeks to 5000; coerceIn throws if started exceeds end.
                playTime.longValue = event.time.coerceIn(track.started, end)
                reviewing.value = true
                focus.value = event.point
                // Without a photo, image keeps whatever it held before.
                event.photo?.also { image.value = it }
                event.note?.also {
                    openNote(
                        noteId = noteId,
                        noteTime = noteTime,
                        noteText = noteText,
                        editError = editError,
                        noteEditor = noteEditor,
                        note = it,
                    )
                }
            }.padding(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("${clockTime(event.time)}   ${event.text}", style = MaterialTheme.typography.bodyMedium)
            event.photo?.also {
                PhotoImage(store.photoFile(it.id), Modifier.fillMaxWidth().height(150.dp))
            }
            // A null or empty description adds no text line.
            event.photo?.description?.takeIf { it.isNotEmpty() }?.also {
                Text(it, style = MaterialTheme.typography.bodyMedium)
            }
            event.note?.also { Text(it.text, style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
