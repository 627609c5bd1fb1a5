package app.update;

import app.core.ErrorReporter;

import android.content.Intent;
import android.net.VpnService;

import base.UnitValue;

import com.zenbefen.zenbefen.MainActivity;

import errors.ServiceError;

import frames.SuspendBlock;

import functions.BinaryFunction;

import states.SuspendState;

import tasks.Resumable;

/**
 * Coroutine body that asks for VPN permission for one start request, but only while that request
 * is still the current one.
 */
public final class VpnPermissionRequest extends SuspendBlock implements BinaryFunction {
    public final MainActivity activity;
    public final PendingServiceStart request;

    public VpnPermissionRequest(MainActivity activity, PendingServiceStart request, Resumable completion) {
        super(2, completion);
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final Object call(Object p1, Object p2) {
        // Builds a fresh instance for this completion and runs it at once with a unit result.
        return ((VpnPermissionRequest) create((Resumable) p2, p1)).proceed(UnitValue.INSTANCE);
    }

    @Override
    public final Resumable create(Resumable completion, Object obj) {
        return new VpnPermissionRequest(activity, request, completion);
    }

    @Override
    public final Object proceed(Object result) {
        SuspendState suspended = SuspendState.COROUTINE_SUSPENDED;
        ErrorReporter.throwIfFailure(result);
        MainActivity mainActivity = MainActivity.instance;
        PendingServiceStart pendingStart = this.request;
        // A request that has been replaced returns true and shows no prompt.
        if (!this.activity.isStartCurrent(pendingStart)) {
            return Boolean.TRUE;
        }

        boolean started = true;
        try {
            // prepare returns null when permission is already granted, and the result is then
            // false. Otherwise the request is kept for retry and the system dialog is launched.
            Intent intent = VpnService.prepare(this.activity);
            if (intent != null) {
                this.activity.pendingStartRetry = pendingStart;
                this.activity.intentLauncher.launch(intent);
            } else {
                started = false;
            }
        } catch (Exception exception) {
            // On failure the error is reported, and true is still returned.
            this.activity.reportError(ServiceError.RequestVPNPermission, exception.getMessage());
        }

        return started;
    }
}
