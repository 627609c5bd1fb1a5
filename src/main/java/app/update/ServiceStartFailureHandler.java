package app.update;

import R1.D5;

import app.actions.ActionType;

import com.zenbefen.zenbefen.MainActivity;

/**
 * Coroutine body that reports a failed service start for one request back through the activity.
 */
public final class ServiceStartFailureHandler extends X3.h_2 implements f4.p_2 {
    public final Exception $error;
    public final PendingServiceStart $request;
    public final MainActivity this$0;

    public ServiceStartFailureHandler(MainActivity mainActivity, PendingServiceStart pendingServiceStart, Exception exc, V3.d_2 completion) {
        super(2, completion);
        this.this$0 = mainActivity;
        this.$request = pendingServiceStart;
        this.$error = exc;
    }

    @Override
    public final Object d(Object scope, Object completion) {
        return ((ServiceStartFailureHandler) g((V3.d_2) completion, (q4.t_2) scope)).m(R3.l_2.a);
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object value) {
        return new ServiceStartFailureHandler(this.this$0, this.$request, this.$error, completion);
    }

    @Override
    public final Object m(Object obj) {
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        D5.b(obj);
        // Reports only while this request is still the current start, so a failure from a
        // superseded start stays silent.
        if (this.this$0.isCurrentStart(this.$request)) {
            this.this$0.reportActionError(ActionType.StartService, this.$error.getMessage());
        }
        return R3.l_2.a;
    }
}
