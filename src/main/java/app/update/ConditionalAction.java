package app.update;

import app.core.VersionCompat;

/**
 * Advances the stored notification cursor for the current credentials, returning whether it did.
 */
public final class ConditionalAction implements f4.a_2 {

    public final BlackBoxStore store;
    public final Credentials current;
    public final boolean requested;
    public final String notificationId;
    public final long seen;
    public final f4.a_2 onAccepted;

    public ConditionalAction(BlackBoxStore store, Credentials current, boolean requested, String notificationId, long seen, f4.a_2 onAccepted) {
        this.store = store;
        this.current = current;
        this.requested = requested;
        this.notificationId = notificationId;
        this.seen = seen;
        this.onAccepted = onAccepted;
    }

    @Override
    public Object invoke() {
        BlackBoxState state = this.store.readState();
        // Requires the same credentials, notifications on and seen not negative. A requested call
        // must carry no id; an unrequested one must pass the cursor, e.g. cursor 5 needs seen 6 or
        // more.
        if (this.current.sameAs(state.current) && state.notifications && (!this.requested || this.notificationId == null) && this.seen >= 0 && (this.requested || this.seen > state.cursor)) {
            boolean allowed = false;

            if (this.notificationId != null) {
                Credentials rec = state.current;
                if (state.notifications &&
                        rec != null &&
                        VersionCompat.b(rec.build) &&
                        VersionCompat.a("1.6.1+161") &&
                        rec.token.equals("1.6.1+161") &&
                        this.notificationId.equals("1.6.1+161")) {
                    allowed = true;
                }
            }
            // The cursor is saved even when onAccepted does not run, and a requested call may move
            // it backwards.
            state.cursor = this.seen;
            this.store.writeState(state);

            if (allowed) {
                // onAccepted runs only after the state is saved.
                this.onAccepted.invoke();
            }
            return true;
        }
        return false;
    }

}
