package app.service;

import app.core.ErrorReporter;
import app.status.Status2;

public final class StopServiceCoroutine extends X3.h_2 implements f4.p_2 {
    public Object L$0;
    public final VpnSessionManager this$0;

    public StopServiceCoroutine(VpnSessionManager service, V3.d_2 completion) {
        super(2, completion);
        this.this$0 = service;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        q4.t_2 scope = (q4.t_2) obj;
        StopServiceCoroutine coroutine = (StopServiceCoroutine) g((V3.d_2) obj2, scope);
        R3.l_2 unit = R3.l_2.a;
        coroutine.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object obj) {
        StopServiceCoroutine stopServiceCoroutine = new StopServiceCoroutine(this.this$0, completion);
        stopServiceCoroutine.L$0 = obj;
        return stopServiceCoroutine;
    }

    @Override
    public final Object m(Object it) {
        W3.a_2 suspended = W3.a_2.COROUTINE_SUSPENDED;
        ErrorReporter.throwOnFailure(it);
        q4.t_2 scope = (q4.t_2) this.L$0;
        // Stopping is published first, whether or not anything is unregistered afterwards.
        this.this$0.stateHolder.l(Status2.Stopping);
        if (this.this$0.receiverRegistered) {
            ServiceStateHolder serviceStateHolder = this.this$0.startState;
            boolean closed;
            // closed is copied under the lock and acted on outside it, so unregisterReceiver never
            // runs while startState is held.
            synchronized (serviceStateHolder) {
                closed = serviceStateHolder.closed;
            }
            if (closed) {
                try {
                    this.this$0.service.unregisterReceiver(this.this$0.closeReceiver);
                } catch (Throwable th) {
                    ErrorReporter.createFailure(th);
                }
                // Cleared even when unregisterReceiver threw, so neither this nor CleanupCoroutine
                // repeats the same unregister.
                this.this$0.receiverRegistered = false;
            }
        }
        return R3.l_2.a;
    }
}
