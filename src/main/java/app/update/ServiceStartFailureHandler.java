/*
 * Coroutine body that reports a failed service start through MainActivity, but only for a start
 * request the activity still treats as current. It keeps the activity, the pending request and the
 * exception. invoke makes a fresh copy via create and runs it at once.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import io.flutter.plugin.common.MethodChannel;

import com.zenbefen.zenbefen.constant.Alert;

import com.zenbefen.zenbefen.MainActivity;

public final class ServiceStartFailureHandler extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Exception error;
    public final PendingServiceStart request;
    public final MainActivity activity;

    public ServiceStartFailureHandler(MainActivity activity, PendingServiceStart request, Exception error, Continuation completion) {
        super(2, completion);
        this.activity = activity;
        this.request = request;
        this.error = error;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ServiceStartFailureHandler) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ServiceStartFailureHandler(this.activity, this.request, this.error, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ResultKt.throwOnFailure(obj);
        // The alert is raised only if isStartCurrent accepts this request; otherwise the failure
        // is dropped silently. The text is the exception's message, which may be null.
        if (this.activity.isStartCurrent(this.request)) {
            this.activity.onServiceAlert(Alert.StartService, this.error.getMessage());
        }
        return Unit.INSTANCE;
    }
}
