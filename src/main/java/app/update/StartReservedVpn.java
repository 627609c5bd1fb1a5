package app.update;

import app.core.ErrorReporter;

import base.UnitValue;

import com.zenbefen.zenbefen.MainActivity;

import app.service.VpnSessionManager;

import frames.SuspendBlock;

import functions.BinaryFunction;

import states.SuspendState;

import tasks.Resumable;

/**
 * Coroutine body that completes a pending start with the reserved-start result, but only while the
 * request is still current.
 */
public final class StartReservedVpn extends SuspendBlock implements BinaryFunction {
    public final MainActivity activity;
    public final PendingServiceStart request;

    public StartReservedVpn(MainActivity activity, PendingServiceStart request, Resumable completion) {
        super(2, completion);
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final Object call(Object p1, Object p2) {
        // Builds a fresh instance for this completion and runs it at once with a unit result.
        return ((StartReservedVpn) create((Resumable) p2, p1)).proceed(UnitValue.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable completion, Object obj) {
        return new StartReservedVpn(activity, request, completion);
    }

    @Override
    public final Object proceed(Object result) {
        SuspendState suspended = SuspendState.COROUTINE_SUSPENDED;
        ErrorReporter.throwIfFailure(result);
        MainActivity mainActivity = MainActivity.instance;
        PendingServiceStart pendingStart = this.request;
        // A request that has been replaced is left uncompleted here, and the body still returns
        // unit.
        if (this.activity.isStartCurrent(pendingStart)) {
            pendingStart.result.complete(VpnSessionManager.companion.startReserved$app_release(pendingStart.request, true));
        }

        return UnitValue.INSTANCE;
    }
}
