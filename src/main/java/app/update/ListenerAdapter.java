/*
 * Turns a single-value callback into a reply on a Flutter MethodChannel.Result by posting a
 * runnable to the main thread, chosen by kind. Kinds 0 to 3 unbox a Boolean and post a
 * ProbeCallback on the transport or home-network handler. Kind 4 posts a TaskDispatcher carrying
 * the exception, and any other kind posts one carrying the argument.
 */
package app.update;

import android.os.Handler;
import android.os.Looper;

import app.bridge.TaskDispatcher;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class ListenerAdapter implements Function1 {
    public final int kind;
    public final MethodChannel.Result result;

    public ListenerAdapter(MethodChannel.Result result, int kind) {
        super();
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final Object invoke(Object p0) {
        boolean state;
        Handler handler1;
        boolean isConnected;
        boolean supported;
        Exception exception;
        r3.d_2 region;
        switch(this.kind) {
            case 0:
                // A null argument throws NullPointerException on unboxing, so kinds 0 to 3 need a
                // non-null Boolean.
                isConnected = ((Boolean)p0).booleanValue();
                TransportProbe.mainHandler.post(new ProbeCallback(this.result, isConnected, 0));
                return Unit.INSTANCE;
            case 1:
                supported = ((Boolean)p0).booleanValue();
                // Kinds 1 and 2 pass the Boolean before the result and kinds 0 and 3 after it, so
                // each picks a different ProbeCallback constructor together with its own callback
                // kind.
                HomeNetworkMonitor.mainHandler.post(new ProbeCallback(supported, this.result, 3));
                return Unit.INSTANCE;
            case 2:
                state = ((Boolean)p0).booleanValue();
                HomeNetworkMonitor.mainHandler.post(new ProbeCallback(state, this.result, 2));
                return Unit.INSTANCE;
            case 3:
                isConnected = ((Boolean)p0).booleanValue();
                HomeNetworkMonitor.mainHandler.post(new ProbeCallback(this.result, isConnected, 1));
                return Unit.INSTANCE;
            case 4:
                exception = (Exception)p0;
                (new Handler(Looper.getMainLooper())).post(new TaskDispatcher(exception, 20, this.result));
                return Unit.INSTANCE;
            // Only this branch leaves the switch; all others return, so handler1 and region are
            // always set when the post below runs.
            default:
                region = (r3.d_2)p0;
                handler1 = new Handler(Looper.getMainLooper());
                break;
        }

        handler1.post(new TaskDispatcher(this.result, 18, region));
        return Unit.INSTANCE;
    }
}
