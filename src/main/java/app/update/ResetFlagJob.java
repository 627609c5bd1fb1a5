package app.update;

import R1.D5;

public final class ResetFlagJob extends X3.h_2 implements f4.p_2 {
    public final BlackBoxController holder;

    public ResetFlagJob(BlackBoxController blackBoxController, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        ResetFlagJob job = (ResetFlagJob) g((V3.d_2) obj2, (q4.t_2) obj);
        R3.l_2 unit = R3.l_2.a;
        job.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new ResetFlagJob(this.holder, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        blackBoxStore.getClass();
        // Read and write happen under LOCK, so the check and the reset cannot be split by another
        // job.
        synchronized (BlackBoxStore.LOCK) {
            try {
                BlackBoxState mutable_state = blackBoxStore.readState();
                // Writes only when the flag was set; repeated calls cost a read but no write.
                if (mutable_state.notifications) {
                    mutable_state.notifications = false;
                    blackBoxStore.writeState(mutable_state);
                }
            } catch (Exception cause) {
                throw new IllegalStateException("Credential storage unavailable");
            }

            return R3.l_2.a;
        }
    }
}
