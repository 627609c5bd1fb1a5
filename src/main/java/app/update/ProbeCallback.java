package app.update;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The two constructors differ only in argument order and set the same three fields.
 */
public final class ProbeCallback implements Runnable {
    public final MethodChannel.Result result;
    public final boolean value;
    public final int mode;

    public ProbeCallback(MethodChannel.Result methodResult, boolean z, int i) {
        this.mode = i;
        this.result = methodResult;
        this.value = z;
    }

    public ProbeCallback(boolean z, MethodChannel.Result methodResult, int i) {
        this.mode = i;
        this.value = z;
        this.result = methodResult;
    }

    @Override
    public final void run() {
        int i = this.mode;
        boolean z = this.value;
        MethodChannel.Result methodResult = this.result;
        // Modes 0 and 1 pass the flag itself as the result. Any other mode succeeds with null when
        // the flag is true and otherwise reports PROBE_UNAVAILABLE.
        switch (i) {
            case 0:
                methodResult.success(z);
                return;

            case 1:
                methodResult.success(z);
                return;

            case 2:
                if (z) {
                    methodResult.success(null);
                    return;
                } else {
                    methodResult.error("PROBE_UNAVAILABLE", "Проверка недоступна", null);
                    return;
                }

            default:
                if (z) {
                    methodResult.success(null);
                    return;
                } else {
                    ScheduledExecutorService executor = HomeNetworkMonitor.executor;
                    methodResult.error("PROBE_UNAVAILABLE", "Проверка недоступна", null);
                    return;
                }
        }
    }
}
