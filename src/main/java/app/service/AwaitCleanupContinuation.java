package app.service;

import com.zenbefen.zenbefen.bg.BoxService$Companion;

public final class AwaitCleanupContinuation extends X3.c_2 {
    public Object result;
    public int label;
    public final BoxService$Companion companion;

    public AwaitCleanupContinuation(BoxService$Companion companion, V3.d_2 completion) {
        super(completion);
        this.companion = companion;
    }

    @Override
    public final Object m(Object it) {
        this.result = it;
        // Sets only the sign bit of label, keeping its lower bits, then re-enters
        // awaitCleanupForIntent with this object and null, false, 0L.
        this.label |= Integer.MIN_VALUE;
        return this.companion.awaitCleanupForIntent$app_release(null, false, 0L, this);
    }
}
