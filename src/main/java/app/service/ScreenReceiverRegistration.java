package app.service;

import android.content.IntentFilter;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;

/**
 * Coroutine body that registers the screen receiver for SCREEN_ON and SCREEN_OFF, then marks it
 * registered.
 */
public final class ScreenReceiverRegistration extends X3.h_2 implements f4.p_2 {
    public final ScreenReceiver receiver;

    public ScreenReceiverRegistration(ScreenReceiver screenReceiver, V3.d_2 dVar) {
        super(2,dVar);
        this.receiver=screenReceiver;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        // Each invocation builds a new instance bound to the given continuation and runs that
        // instance.
        return ((ScreenReceiverRegistration) g((V3.d_2) obj2, (q4.t_2) obj)).m(Unit.INSTANCE);
    }

    @Override
    public final V3.d_2 g(V3.d_2 dVar, Object obj) {
        return new ScreenReceiverRegistration(this.receiver,dVar);
    }

    @Override
    public final Object m(Object obj) {
        CoroutineSingletons incr = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        int mode = ScreenReceiver.mode;
        ScreenReceiver screenReceiver = this.receiver;
        screenReceiver.getClass();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.SCREEN_ON");
        intentFilter.addAction("android.intent.action.SCREEN_OFF");
        // registered is set only after registerReceiver returns, so it stays false if registration
        // throws.
        screenReceiver.context.registerReceiver(screenReceiver, intentFilter);
        screenReceiver.registered = true;
        return Unit.INSTANCE;
    }
}
