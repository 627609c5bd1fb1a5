/*
 * Adapts a no-argument function reference to a call on its receiver chosen by kind; arity,
 * receiver, owner, name, signature and flags go to FunctionReferenceImpl unchanged.
 */
package app.update;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class NoArgAdapter extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    public NoArgAdapter(int arity, Object receiver, Class owner, String name, String signature, int flags, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        // kind 0 returns the hasChanged result; any other kind calls d on the receiver and returns unit.
        switch (this.kind) {
            case 0:
                // Needs a NetworkWatcher2 receiver; the boxed result of hasChanged is returned as
                // is.
                return ((NetworkWatcher2) this.receiver).hasChanged();
            // Kind 1 and the default share one body, so any nonzero kind needs a receiver of the
            // same type.
            case 1:
                ((f.t_2) this.receiver).d();
                return Unit.INSTANCE;
            default:
                ((f.t_2) this.receiver).d();
                return Unit.INSTANCE;
        }
    }
}
