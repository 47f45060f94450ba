package app.welvabex;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Closes the row and asks to delete its track; the confirm dialog follows the stored id.
 */
public final class TrackDeleteLambda implements Function0<Unit> {
    final Track track;
    final MutableState<Long> expandedIdDelegate;
    final MutableState<Long> deleteIdDelegate;

    @Override
    public Unit invoke() {
        expandedIdDelegate.setValue(null);
        deleteIdDelegate.setValue(track.getId());
        return Unit.INSTANCE;
    }

    public TrackDeleteLambda(Track track, MutableState<Long> expandedIdDelegate,
            MutableState<Long> deleteIdDelegate) {
        this.track = track;
        this.expandedIdDelegate = expandedIdDelegate;
        this.deleteIdDelegate = deleteIdDelegate;
    }
}
