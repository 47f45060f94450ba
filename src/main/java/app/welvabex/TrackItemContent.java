/*
 * Renders one row of a lazy list of tracks. It reads the track at the given index and builds the
 * row's date, its summary with a photo count, and its expanded and enabled flags from state
 * holders shared with the screen. It passes these to TrackHistoryRow together with toggle, select
 * and delete callbacks. Those callbacks are cached in the composer's remembered slots and rebuilt
 * only when the values they capture change. The changed mask from the runtime decides whether the
 * body runs or is skipped.
 */
package app.welvabex;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.State;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

public final class TrackItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * These fields are shared with the screen that built this content. Each row reads the holders
     * during composition, so a change to any of them recomposes the rows that read it.
     */
    final List<Track> trackList;
    final MutableState<Long> selectedIdDelegate;
    final MutableState<String> screenDelegate;
    final State<RecorderState> stateDelegate;
    final MutableState<Long> expandedIdDelegate;
    final MutableState<Boolean> busyDelegate;
    final MutableState<Long> deleteIdDelegate;
    final TrackStore store;

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        // Boxed bridge: unboxing throws NullPointerException if either Integer is null.
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Record which parameters changed so the item can be skipped when nothing did
        int dirty;
        // Mask bits 2 and 4 hold the scope's change state. When both are 0 the state is unknown,
        // so the composer is asked: 4 means changed and 2 means unchanged.
        if ((changed & 6) == 0) {
            dirty = changed | (composer.changed(scope) ? 4 : 2);
        } else {
            dirty = changed;
        }
        // The same scheme applies to index, using bits 16 and 32.
        if ((changed & 0x30) == 0) {
            dirty |= composer.changed(index) ? 32 : 16;
        }
        boolean expanded = false;
        // Low bit 1 forces execution. For example, with changed 0 and neither argument changed,
        // dirty is 2|16 = 18, and 18 & 0x93 = 18, which is not 146, so the body still runs.
        if (composer.shouldExecute((dirty & 0x93) != 146, dirty & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, dirty, -1,
                        "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            // Index must lie within trackList, otherwise get throws IndexOutOfBoundsException.
            Track track = trackList.get(index);
            composer.startReplaceGroup(1033471215);
            ComposerKt.sourceInformation(composer,
                    "CN(track)*191@13251L43,191@13296L63,191@13361L42,191@13405L109,190@13040L474:MainActivity.kt#90j8xk");
            long trackId = track.getId();
            String date = JourneyScreenKt.trackDate(track);
            String summary = JourneyScreenKt.trackSummary(track);
            // Count the uploaded photos that belong to this track
            int photoCount = 0;
            // Only photos of this track that are no longer pending count. For example, 3 matching
            // photos with 1 pending gives 2.
            for (TripPhoto photo : stateDelegate.getValue().getPhotos()) {
                if (photo.getTrackId() == track.getId() && !photo.getPending()) {
                    photoCount++;
                }
            }
            // For example, summary "S" with 2 photos yields "S · 2 张照片".
            String trackSummary = summary + " · " + photoCount + " 张照片";
            Long expandedId = expandedIdDelegate.getValue();
            // A null expandedId means no row is expanded.
            if (expandedId != null && expandedId.longValue() == track.getId()) {
                expanded = true;
            }
            boolean enabled = !busyDelegate.getValue();

            ComposerKt.sourceInformationMarkerStart(composer, -1075034555, "CC(remember):MainActivity.kt#9igjgp");
            boolean trackChanged = composer.changed(track);
            Object rememberedToggle = composer.rememberedValue();
            // An empty slot means first composition. Otherwise the cached toggle is reused until a
            // different track object arrives.
            if (trackChanged || rememberedToggle == Composer.Companion.getEmpty()) {
                rememberedToggle = new TrackToggleLambda(track, expandedIdDelegate);
                composer.updateRememberedValue(rememberedToggle);
            }
            Function1 onToggleExpand = (Function1) rememberedToggle;
            ComposerKt.sourceInformationMarkerEnd(composer);

            ComposerKt.sourceInformationMarkerStart(composer, -1075033095, "CC(remember):MainActivity.kt#9igjgp");
            // Non-short-circuit | ensures every changed() call runs, keeping the composer's slot
            // reads in the same order on each pass.
            boolean selectChanged = composer.changed(selectedIdDelegate) | composer.changed(track)
                    | composer.changed(screenDelegate);
            Object rememberedSelect = composer.rememberedValue();
            if (selectChanged || rememberedSelect == Composer.Companion.getEmpty()) {
                rememberedSelect = new TrackSelectLambda(track, selectedIdDelegate,
                        expandedIdDelegate, screenDelegate);
                composer.updateRememberedValue(rememberedSelect);
            }
            Function0 select = (Function0) rememberedSelect;
            ComposerKt.sourceInformationMarkerEnd(composer);

            ComposerKt.sourceInformationMarkerStart(composer, -1075031036, "CC(remember):MainActivity.kt#9igjgp");
            boolean deleteChanged = composer.changed(track);
            Object rememberedOnDelete = composer.rememberedValue();
            if (deleteChanged || rememberedOnDelete == Composer.Companion.getEmpty()) {
                rememberedOnDelete = new TrackDeleteLambda(track, expandedIdDelegate, deleteIdDelegate);
                composer.updateRememberedValue(rememberedOnDelete);
            }
            Function0 onDelete = (Function0) rememberedOnDelete;
            ComposerKt.sourceInformationMarkerEnd(composer);

            // The row content lambda is remembered under a fixed key, so the same wrapper persists
            // across recompositions of this row.
            TrackHistoryRowKt.TrackHistoryRow(trackId, date, trackSummary, expanded, enabled, onToggleExpand, select,
                    onDelete,
                    (Function2) ComposableLambdaKt.rememberComposableLambda(101741436, true,
                            new TrackRowContent(track, store), composer, 54),
                    composer, 100663296, 0);
            // This must pair with startReplaceGroup before returning, or the group structure of
            // the slot table breaks.
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
            return;
        }
        // When skipped, the previously emitted row stays as it was.
        composer.skipToGroupEnd();
    }

    public TrackItemContent(List<Track> trackList, MutableState<Long> selectedIdDelegate,
            MutableState<String> screenDelegate, State<RecorderState> stateDelegate,
            MutableState<Long> expandedIdDelegate, MutableState<Boolean> busyDelegate,
            MutableState<Long> deleteIdDelegate, TrackStore store) {
        this.trackList = trackList;
        this.selectedIdDelegate = selectedIdDelegate;
        this.screenDelegate = screenDelegate;
        this.stateDelegate = stateDelegate;
        this.expandedIdDelegate = expandedIdDelegate;
        this.busyDelegate = busyDelegate;
        this.deleteIdDelegate = deleteIdDelegate;
        this.store = store;
    }
}
