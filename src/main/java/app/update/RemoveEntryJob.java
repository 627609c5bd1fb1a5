package app.update;

import R1.D5;

import app.common.Block;

public final class RemoveEntryJob extends X3.h_2 implements f4.p_2 {
    public final Credentials input;
    public final BlackBoxController holder;

    public RemoveEntryJob(BlackBoxController blackBoxController, Credentials credentials, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        RemoveEntryJob job = (RemoveEntryJob) g((V3.d_2) obj2, (q4.t_2) obj);
        R3.l_2 unit = R3.l_2.a;
        job.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new RemoveEntryJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        Credentials credential = this.input;
        blackBoxStore.getClass();
        // Read, change and write share one LOCK section so no concurrent job can interleave.
        synchronized (BlackBoxStore.LOCK) {
            try {
                BlackBoxState mutable_state = blackBoxStore.readState();
                Block block = new Block(3, credential);
                // Only pending is handed on; current, notifications and cursor stay as read.
                S3.p_2.i(mutable_state.pending, block);
                blackBoxStore.writeState(mutable_state);
            } catch (Exception cause) {
                // Any failure, including from readState or writeState, surfaces as this exception,
                // which FailureMapper maps to INTEGRITY.
                throw new IllegalStateException("Credential storage unavailable");
            }

            return R3.l_2.a;
        }
    }
}
