/*
 * Coroutine body that starts the reserved VPN session for a pending start and completes that
 * start's deferred with the outcome. It does so only while the activity still treats the start as
 * current.
 */
package app.update;

import kotlin.ResultKt;

import kotlin.Unit;

import com.zenbefen.zenbefen.MainActivity;

import app.service.VpnSessionManager;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;


import kotlin.coroutines.Continuation;

public final class StartReservedVpn extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;
    public final PendingServiceStart request;

    public StartReservedVpn(MainActivity activity, PendingServiceStart request, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.request = request;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // Each invocation builds a fresh copy through create and runs it with Unit as the resume
        // value.
        return ((StartReservedVpn) create(p1, (Continuation) p2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new StartReservedVpn(activity, request, completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        ResultKt.throwOnFailure(result);
        PendingServiceStart pendingStart = this.request;
        // A start that is no longer current is skipped, and its deferred is left uncompleted.
        if (this.activity.isStartCurrent(pendingStart)) {
            pendingStart.result.complete(VpnSessionManager.companion.startReserved$app_release(pendingStart.request, true));
        }

        return Unit.INSTANCE;
    }
}
