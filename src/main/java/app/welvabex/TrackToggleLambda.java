package app.welvabex;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Opens this row's delete action, or closes it, by storing or clearing the row's track id.
 */
public final class TrackToggleLambda implements Function1<Boolean, Unit> {
    final Track track;
    final MutableState<Long> expandedIdDelegate;

    @Override
    public Unit invoke(Boolean expanded) {
        // Closing clears the id whichever row was open.
        expandedIdDelegate.setValue(expanded.booleanValue() ? Long.valueOf(track.getId()) : null);
        return Unit.INSTANCE;
    }

    public TrackToggleLambda(Track track, MutableState<Long> expandedIdDelegate) {
        this.track = track;
        this.expandedIdDelegate = expandedIdDelegate;
    }
}
