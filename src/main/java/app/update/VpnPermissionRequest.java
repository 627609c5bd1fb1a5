/*
 * Coroutine body that asks for VPN permission for a pending start and returns a Boolean. A start
 * the activity no longer treats as current returns TRUE at once. Otherwise VpnService.prepare
 * decides. An Intent means consent is needed, so the start is kept for retry and the intent is
 * launched.
 */
package app.update;

import kotlin.ResultKt;

import android.content.Intent;
import android.net.VpnService;

import kotlin.Unit;

import com.zenbefen.zenbefen.MainActivity;

import com.zenbefen.zenbefen.constant.Alert;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;


import kotlin.coroutines.Continuation;

public final class VpnPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final PendingServiceStart request;

    public VpnPermissionRequest(MainActivity activity, PendingServiceStart request, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        return ((VpnPermissionRequest) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new VpnPermissionRequest(activity, request, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        PendingServiceStart pendingStart = this.request;
        if (!this.activity.isStartCurrent(pendingStart)) {
            return Boolean.TRUE;
        }

        boolean started = true;
        try {
            // prepare returns null when this app already holds VPN consent.
            Intent intent = VpnService.prepare(this.activity);
            // Example: on first use prepare gives an Intent, so pendingStartRetry is set, the
            // intent is launched and true is returned. Once consent is granted, false is returned.
            if (intent != null) {
                this.activity.pendingStartRetry = pendingStart;
                this.activity.intentLauncher.launch(intent);
            } else {
                started = false;
            }
        } catch (Exception exception) {
            // A failure raises the RequestVPNPermission alert with its message, and started stays
            // true.
            this.activity.onServiceAlert(Alert.RequestVPNPermission, exception.getMessage());
        }

        return started;
    }
}
