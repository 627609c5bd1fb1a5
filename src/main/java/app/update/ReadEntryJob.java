package app.update;

import R1.D5;

public final class ReadEntryJob extends X3.h_2 implements f4.p_2 {
    public final Credentials input;
    public final BlackBoxController holder;

    public ReadEntryJob(BlackBoxController blackBoxController, Credentials credentials, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
        this.input = credentials;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        return ((ReadEntryJob) g((V3.d_2) obj2, (q4.t_2) obj)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new ReadEntryJob(this.holder, this.input, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        // Passes true as the flag value and, unlike the write jobs, returns the store's result
        // instead of unit.
        return this.holder.store.setNotificationsIfCurrent(this.input, true);
    }
}
