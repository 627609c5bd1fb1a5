package app.update;

import android.os.Handler;
import android.os.Looper;

import platform.channel.MethodResult;

public final class ListenerAdapter implements f4.l_2 {
    public final int kind;
    public final MethodResult result;

    public ListenerAdapter(MethodResult var1, int var2) {
        super();
        this.kind = var2;
        this.result = var1;
    }

    @Override
    public final Object invoke(Object p0) {
        boolean state;
        Handler handler1;
        boolean isConnected;
        boolean supported;
        Exception exception;
        r3.d_2 region;
        // Every branch hands off by posting to a handler rather than touching result on the
        // caller's thread.
        switch(this.kind) {
            case 0:
                isConnected = ((Boolean)p0).booleanValue();
                // Kinds 0 and 3 pass the result first and the flag second; kinds 1 and 2 reverse
                // the order.
                NetworkManager.mainHandler.post(new ProbeCallback(this.result, isConnected, 0));
                return R3.l_2.a;
            case 1:
                supported = ((Boolean)p0).booleanValue();
                HomeNetworkMonitor.mainHandler.post(new ProbeCallback(supported, this.result, 3));
                return R3.l_2.a;
            case 2:
                state = ((Boolean)p0).booleanValue();
                HomeNetworkMonitor.mainHandler.post(new ProbeCallback(state, this.result, 2));
                return R3.l_2.a;
            case 3:
                isConnected = ((Boolean)p0).booleanValue();
                HomeNetworkMonitor.mainHandler.post(new ProbeCallback(this.result, isConnected, 1));
                return R3.l_2.a;
            case 4:
                exception = (Exception)p0;
                (new Handler(Looper.getMainLooper())).post(new io.sentry.R1_2(exception, 19, this.result));
                return R3.l_2.a;
            // Every kind above 4 ends here and expects an r3.d_2 argument; handler1 and region are
            // set only on this path.
            default:
                region = (r3.d_2)p0;
                handler1 = new Handler(Looper.getMainLooper());
                break;
        }

        handler1.post(new io.sentry.R1_2(this.result, 18, region));
        return R3.l_2.a;
    }
}
