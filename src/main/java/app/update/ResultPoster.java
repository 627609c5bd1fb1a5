/*
 * Coroutine body that runs a supplied action and posts its outcome, a value or a failure, to
 * BarkSystemControl.mainHandler for delivery to a MethodChannel.Result. invoke creates a fresh
 * copy via create with the same action and callback, then runs it at once. invokeSuspend first
 * rethrows a failed resume value.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import io.flutter.plugin.common.MethodChannel;

import app.bridge.TaskDispatcher;

import com.zenbefen.zenbefen.BarkSystemControl;

public final class ResultPoster extends SuspendLambda implements Function2<Object, Object, Object> {
    public final Function0 action;
    public final MethodChannel.Result callback;

    public ResultPoster(Function0 action, MethodChannel.Result callback, Continuation completion) {
        super(2, completion);
        this.action = action;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        return ((ResultPoster) create((CoroutineScope) scope, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new ResultPoster(this.action, this.callback, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        Object outcome;
        ResultKt.throwOnFailure(obj);
        try {
            // Any Throwable from the action is handed to createFailure, and that result is posted in place
            // of a value.
            outcome = this.action.invoke();
        } catch (Throwable th) {
            outcome = ResultKt.createFailure(th);
        }
        // The callback is not answered here. A TaskDispatcher built with the outcome, 23 and the
        // callback is posted to mainHandler, so the reply happens only when that posted runnable
        // runs.
        BarkSystemControl.mainHandler.post(new TaskDispatcher(outcome, 23, this.callback));
        return Unit.INSTANCE;
    }
}
