package app.welvabex;

import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The cover slot of a history row: draws the track's route cover.
 */
public final class TrackRowContent implements Function2<Composer, Integer, Unit> {
    final Track track;
    final TrackStore store;

    @Override
    public Unit invoke(Composer composer, Integer changed) {
        invoke(composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(Composer composer, int changed) {
        // Skipped only when the caller marks the lambda unchanged (bits 0–1 equal 2) and the
        // composer may skip.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            // 0 leaves the cover to compare its own arguments.
            RouteCoverKt.TrackRouteCover(track, store, composer, 0);
            return;
        }
        composer.skipToGroupEnd();
    }

    public TrackRowContent(Track track, TrackStore store) {
        this.track = track;
        this.store = store;
    }
}
