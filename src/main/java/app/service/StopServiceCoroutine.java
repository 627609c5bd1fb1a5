/*
 * First step of stopping a session. It publishes the Stopping status at once and releases the
 * close receiver early, but only when the service is already closed.
 */
package app.service;

import com.zenbefen.zenbefen.constant.Status;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class StopServiceCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public Object L$0;
    public final VpnSessionManager this$0;

    public StopServiceCoroutine(VpnSessionManager service, Continuation completion) {
        super(2, completion);
        this.this$0 = service;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        CoroutineScope scope = (CoroutineScope) obj;
        StopServiceCoroutine coroutine = (StopServiceCoroutine) create(scope, (Continuation) obj2);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        StopServiceCoroutine stopServiceCoroutine = new StopServiceCoroutine(this.this$0, completion);
        stopServiceCoroutine.L$0 = obj;
        return stopServiceCoroutine;
    }

    @Override
    public final Object invokeSuspend(Object it) {
        ResultKt.throwOnFailure(it);
        this.this$0.stateHolder.setValue(Status.Stopping);
        if (this.this$0.receiverRegistered) {
            ServiceStateHolder serviceStateHolder = this.this$0.startState;
            boolean closed;
            synchronized (serviceStateHolder) {
                closed = serviceStateHolder.closed;
            }
            if (closed) {
                try {
                    this.this$0.service.unregisterReceiver(this.this$0.closeReceiver);
                } catch (Throwable th) {
                    ResultKt.createFailure(th);
                }
                this.this$0.receiverRegistered = false;
            }
        }
        return Unit.INSTANCE;
    }
}
