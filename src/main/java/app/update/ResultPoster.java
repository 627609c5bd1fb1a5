package app.update;

import R1.D5;

import app.bridge.TaskDispatcher;

import com.zenbefen.zenbefen.BarkSystemControl;

public final class ResultPoster extends X3.h_2 implements f4.p_2 {
    public final f4.a_2 $action;
    public final F3.o_2 $callback;

    public ResultPoster(f4.a_2 producer, F3.o_2 methodResult, V3.d_2 completion) {
        super(2, completion);
        this.$action = producer;
        this.$callback = methodResult;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        return ((ResultPoster) g((V3.d_2) completion, (q4.t_2) scope)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object value) {
        return new ResultPoster(this.$action, this.$callback, completion);
    }

    @Override
    public final Object m(Object obj) {
        Object obj2;
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        try {
            // Any Throwable from the action is handed to D5.a, and that result is posted in place
            // of a value.
            obj2 = this.$action.invoke();
        } catch (Throwable th) {
            obj2 = D5.a(th);
        }
        // The callback runs on BarkSystemControl.mainHandler's thread, not the coroutine's, and
        // both outcomes are sent the same way.
        BarkSystemControl.mainHandler.post(new TaskDispatcher(obj2, 23, this.$callback));
        return R3.l_2.a;
    }
}
