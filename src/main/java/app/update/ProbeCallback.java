package app.update;

import java.util.concurrent.ScheduledExecutorService;

/**
 * The two constructors differ only in argument order and set the same three fields.
 */
public final class ProbeCallback implements Runnable {
    public final F3.o_2 result;
    public final boolean value;
    public final int mode;

    public ProbeCallback(F3.o_2 methodResult, boolean z, int i) {
        this.mode = i;
        this.result = methodResult;
        this.value = z;
    }

    public ProbeCallback(boolean z, F3.o_2 methodResult, int i) {
        this.mode = i;
        this.value = z;
        this.result = methodResult;
    }

    @Override
    public final void run() {
        int i = this.mode;
        boolean z = this.value;
        F3.o_2 methodResult = this.result;
        // Modes 0 and 1 pass the flag itself as the result. Any other mode succeeds with null when
        // the flag is true and otherwise reports PROBE_UNAVAILABLE.
        switch (i) {
            case 0:
                methodResult.b(z);
                return;

            case 1:
                methodResult.b(z);
                return;

            case 2:
                if (z) {
                    methodResult.b(null);
                    return;
                } else {
                    methodResult.a("PROBE_UNAVAILABLE", "Проверка недоступна", null);
                    return;
                }

            default:
                if (z) {
                    methodResult.b(null);
                    return;
                } else {
                    ScheduledExecutorService executor = HomeNetworkProbe.executor;
                    methodResult.a("PROBE_UNAVAILABLE", "Проверка недоступна", null);
                    return;
                }
        }
    }
}
