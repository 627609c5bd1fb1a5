package app.update;

import R1.D5;

public final class ClearCredentialJob extends X3.h_2 implements f4.p_2 {
    public final Credentials input;
    public final BlackBoxController holder;

    public ClearCredentialJob(BlackBoxController blackBoxController, Credentials credentials, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        ClearCredentialJob job = (ClearCredentialJob) g((V3.d_2) obj2, (q4.t_2) obj);
        R3.l_2 unit = R3.l_2.a;
        job.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new ClearCredentialJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        Credentials credential = this.input;
        blackBoxStore.getClass();
        // The whole read, change and write runs under LOCK so concurrent jobs on this store cannot
        // lose each other's updates.
        synchronized (BlackBoxStore.LOCK) {
            try {
                BlackBoxState mutable_state = blackBoxStore.readState();
                // The credential goes to pending even when it is not the current one.
                BlackBoxStore.addPending(mutable_state, credential);
                // Only when it is current are current, notifications and cursor reset together.
                if (credential.sameAs(mutable_state.current)) {
                    mutable_state.current = null;
                    mutable_state.notifications = false;
                    mutable_state.cursor = 0L;
                }
                blackBoxStore.writeState(mutable_state);
            } catch (Exception cause) {
                throw new IllegalStateException("Credential storage unavailable");
            }

            return R3.l_2.a;
        }
    }
}
