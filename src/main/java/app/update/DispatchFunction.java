/*
 * One Function1 whose behaviour is chosen by kind. target and payload are cast to the types that
 * kind expects, and every branch returns Unit.
 */
package app.update;

import kotlin.Unit;

import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.TransportProbeManager;

import app.dispatch.TaskRunnable;

import com.zenbefen.zenbefen.constant.Alert;

import kotlin.jvm.functions.Function1;

import handlers.HandlerDispatcher;

import kotlinx.coroutines.sync.Mutex;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicBoolean;

public final class DispatchFunction implements Function1 {
    public final int kind;
    public final Object target;
    public final Object payload;

    public DispatchFunction(Object target, int kind, Object payload) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final Object invoke(Object p1) {
        switch (this.kind) {
            case 0:
                // Kind 0 cancels the probe's flag when the argument differs from the probe path's
                // network.
                if (!Intrinsics.areEqual((p1), ((ProbePath) this.target).network)) {
                    TransportProbeManager.cancelProbe((AtomicBoolean) this.payload);
                }
                return Unit.INSTANCE;
            case 1:
                // Kind 1 queues a TaskRunnable on the shared executor with the argument, the
                // target string, the callback and code 9.
                NetworkRegistry.executor.execute(
                        new TaskRunnable((String) p1, (String) this.target, (Function1) this.payload, 9)
                );
                return Unit.INSTANCE;
            case 2:
                VpnMethodHandler component = (VpnMethodHandler) this.target;
                // Kind 2 stores the start token and the activity on the handler.
                component.startToken = (String) p1;
                component.activity = (MainActivity) this.payload;
                return Unit.INSTANCE;
            // Kind 3 sends the alert's ordinal and the payload message to the callback.
            case 3:
                ((ServiceCallback) (p1))
                        .onMessage(((Alert) this.target).ordinal(), (String) this.payload);
                return Unit.INSTANCE;
            // Kind 4 removes the pending runnable from the dispatcher's handler.
            case 4:
                ((HandlerDispatcher) this.target).handler.removeCallbacks((Runnable) this.payload);
                return Unit.INSTANCE;
            // Kind 5, and any other value, unlocks the mutex with no owner.
            default:
                ((Mutex) this.target).unlock(null);
                return Unit.INSTANCE;
        }
    }
}
