/*
 * Handles a tap on a history row. It clears the open-row id, stores the row's track id as the
 * selected one, and switches the screen state to "detail".
 */
package app.welvabex;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Closes any open row, selects this row's track and shows its detail screen.
 */
public final class TrackSelectLambda implements Function0<Unit> {
    final Track track;
    final MutableState<Long> selectedIdDelegate;
    final MutableState<Long> expandedIdDelegate;
    final MutableState<String> screenDelegate;

    @Override
    public Unit invoke() {
        // Clearing the expanded id closes whichever row had its delete action revealed, not only
        // this one.
        expandedIdDelegate.setValue(null);
        selectedIdDelegate.setValue(track.getId());
        screenDelegate.setValue("detail");
        return Unit.INSTANCE;
    }

    public TrackSelectLambda(Track track, MutableState<Long> selectedIdDelegate,
            MutableState<Long> expandedIdDelegate, MutableState<String> screenDelegate) {
        this.track = track;
        this.selectedIdDelegate = selectedIdDelegate;
        this.expandedIdDelegate = expandedIdDelegate;
        this.screenDelegate = screenDelegate;
    }
}
