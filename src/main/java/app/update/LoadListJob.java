package app.update;

import java.util.List;

import R1.D5;

public final class LoadListJob extends X3.h_2 implements f4.p_2 {
    public final BlackBoxController holder;

    public LoadListJob(BlackBoxController blackBoxController, V3.d_2 continuation) {
        super(2, continuation);
        this.holder = blackBoxController;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        return ((LoadListJob) g((V3.d_2) obj2, (q4.t_2) obj)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 continuation, Object obj) {
        return new LoadListJob(this.holder, continuation);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 coroutineSingletons = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        BlackBoxStore blackBoxStore = this.holder.store;
        blackBoxStore.getClass();
        // The query runs through runLocked rather than reading state directly; its result is cast
        // to List, so any other type throws here.
        return (List) BlackBoxStore.runLocked(new ListQuery(blackBoxStore, 0));
    }
}
