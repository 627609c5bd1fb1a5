package app.update;

import R1.D5;

public final class LoadStateJob extends X3.h_2 implements f4.p_2 {
    public final BlackBoxController holder;

    public LoadStateJob(BlackBoxController blackBoxController, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        return ((LoadStateJob) g((V3.d_2) obj2, (q4.t_2) obj)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new LoadStateJob(this.holder, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        // Returns the active credential as the job result without taking LOCK here; d always runs
        // a fresh copy made by g.
        return this.holder.store.getActiveCredential();
    }
}
