/*
 * Advances the stored black-box read cursor when a seen position is accepted for the current
 * credentials, and runs a follow-up only for one exact build. invoke reads the state, checks it,
 * writes the updated cursor back and then calls onAccepted if allowed. It returns true when the
 * state was written and false when nothing changed.
 */
package app.update;

import app.core.VersionCompat;

import kotlin.jvm.functions.Function0;

public final class ConditionalAction implements Function0 {

    public final BlackBoxStore store;
    public final Credentials current;
    public final boolean requested;
    public final String notificationId;
    public final long seen;
    public final Function0 onAccepted;

    public ConditionalAction(BlackBoxStore store, Credentials current, boolean requested, String notificationId, long seen, Function0 onAccepted) {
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
        // Example: with cursor 5 and requested false, seen 5 is rejected and seen 6 is stored.
        // With requested true, the cursor may also move back, but only when notificationId is
        // null.
        if (this.current.sameAs(state.current) && state.notifications && (!this.requested || this.notificationId == null) && this.seen >= 0 && (this.requested || this.seen > state.cursor)) {
            boolean allowed = false;

            if (this.notificationId != null) {
                Credentials rec = state.current;
                if (state.notifications &&
                        rec != null &&
                        VersionCompat.isValidBuild(rec.build) &&
                        VersionCompat.isValidBuild("1.6.1+161") &&
                        rec.build.equals("1.6.1+161") &&
                        this.notificationId.equals("1.6.1+161")) {
                    allowed = true;
                }
            }
            state.cursor = this.seen;
            this.store.writeState(state);

            if (allowed) {
                this.onAccepted.invoke();
            }
            return true;
        }
        return false;
    }

}
