/*
 * Runnable with two jobs chosen by kind: kind 0 sends name as a method call over
 * BarkSystemControl's Flutter channel, and any other kind resets TransportProbe when name matches
 * its service id.
 */
package app.update;

import com.zenbefen.zenbefen.BarkSystemControl;

import io.flutter.plugin.common.MethodChannel;


import kotlin.jvm.internal.Intrinsics;

public final class ControlTask implements Runnable {
    public final int kind;
    public final String name;

    public ControlTask(String name, int kind) {
        this.kind = kind;
        this.name = name;
    }

    @Override
    public final void run() {
        String key = this.name;
        switch (this.kind) {
            case 0:
                // The call is sent only while the control is attached and the channel is non-null;
                // otherwise the task does nothing. invokeMethod gets no arguments and no result
                // callback.
                if (BarkSystemControl.attached) {
                    MethodChannel channel = BarkSystemControl.methodChannel;
                    if (channel != null) {
                        channel.invokeMethod(key, null, null);
                        return;
                    }
                    return;
                }
                return;
            default:
                // Intrinsics.areEqual lets a null name or a null service id be compared without
                // throwing.
                if (Intrinsics.areEqual(TransportProbe.serviceId, key)) {
                    TransportProbe.reset();
                    return;
                }
                return;
        }
    }
}
