/*
 * Answers a Flutter MethodChannel result once per run from a stored boolean and a mode. Modes 0
 * and 1 reply with the boolean itself. Mode 2 and every other mode reply with null on true and a
 * PROBE_UNAVAILABLE error with a fixed message on false. The two constructors differ only in
 * argument order and fill the same fields.
 */
package app.update;

import io.flutter.plugin.common.MethodChannel;


public final class ProbeCallback implements Runnable {
    public final MethodChannel.Result result;
    public final boolean value;
    public final int mode;

    public ProbeCallback(MethodChannel.Result result, boolean value, int mode) {
        this.mode = mode;
        this.result = result;
        this.value = value;
    }

    public ProbeCallback(boolean value, MethodChannel.Result result, int mode) {
        this.mode = mode;
        this.value = value;
        this.result = result;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean value = this.value;
        MethodChannel.Result result = this.result;
        switch (mode) {
            case 0:
                result.success(value);
                return;

            case 1:
                result.success(value);
                return;

            case 2:
                if (value) {
                    result.success(null);
                    return;
                } else {
                    result.error("PROBE_UNAVAILABLE", "Проверка недоступна", null);
                    return;
                }

            default:
                if (value) {
                    result.success(null);
                    return;
                } else {
                    result.error("PROBE_UNAVAILABLE", "Проверка недоступна", null);
                    return;
                }
        }
    }
}
