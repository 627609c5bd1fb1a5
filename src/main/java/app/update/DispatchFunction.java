package app.update;

import base.UnitValue;

import com.zenbefen.zenbefen.MainActivity;
import com.zenbefen.zenbefen.TransportProbeManager;

import app.dispatch.TaskRunnable;

import errors.ServiceError;

import functions.Callback;

import handlers.HandlerDispatcher;

import locks.SuspendLock;

import runtime.Checks;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * kind chooses the action. target and payload are cast per kind, so the constructor arguments must
 * match that kind.
 */
public final class DispatchFunction implements Callback {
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
                // The probe is cancelled only when the reported network differs from the probe's
                // own network.
                if (!Checks.equal((p1), ((ProbePath) this.target).network)) {
                    TransportProbeManager.cancelProbe((AtomicBoolean) this.payload);
                }
                return UnitValue.INSTANCE;
            case 1:
                // The work runs on the executor, not on the calling thread.
                NetworkRegistry.executor.execute(
                        new TaskRunnable((String) p1, (String) this.target, (Callback) this.payload, 9)
                );
                return UnitValue.INSTANCE;
            case 2:
                VpnController component = (VpnController) this.target;
                component.value = (String) p1;
                component.activity = (MainActivity) this.payload;
                return UnitValue.INSTANCE;
            case 3:
                ((ServiceCallback) (p1))
                        .onMessage(((ServiceError) this.target).ordinal(), (String) this.payload);
                return UnitValue.INSTANCE;
            case 4:
                ((HandlerDispatcher) this.target).handler.removeCallbacks((io.sentry.R1_2) this.payload);
                return UnitValue.INSTANCE;
            // Kinds 5 and above all release the lock.
            default:
                ((SuspendLock) this.target).release(null);
                return UnitValue.INSTANCE;
        }
    }
}
