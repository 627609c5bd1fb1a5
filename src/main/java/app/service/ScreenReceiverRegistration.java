/*
 * Suspend lambda that registers a ScreenReceiver for screen-on and screen-off broadcasts. invoke
 * builds a fresh instance through create on each call and runs it at once. invokeSuspend finishes
 * without suspending, so the registration happens synchronously inside the coroutine that runs it.
 */
package app.service;

import android.content.IntentFilter;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

public final class ScreenReceiverRegistration extends SuspendLambda implements Function2<Object, Object, Object> {
    public final ScreenReceiver receiver;

    public ScreenReceiverRegistration(ScreenReceiver screenReceiver, Continuation completion) {
        super(2,completion);
        this.receiver=screenReceiver;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((ScreenReceiverRegistration) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new ScreenReceiverRegistration(this.receiver,completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failed incoming result is rethrown before any registration is attempted.
        ResultKt.throwOnFailure(obj);
        ScreenReceiver screenReceiver = this.receiver;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        screenReceiver.context.registerReceiver(screenReceiver, intentFilter);
        // The flag is set only after registerReceiver returns, so a registration that throws
        // leaves it false.
        screenReceiver.registered = true;
        return Unit.INSTANCE;
    }
}
