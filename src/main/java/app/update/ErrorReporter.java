/*
 * Keeps a Flutter MethodChannel result and an id so that a fixed failure answer can be sent
 * whenever this Runnable is run. The strings passed first are what the caller on the channel
 * receives as error codes.
 */
package app.update;

import io.flutter.plugin.common.MethodChannel;

/**
 * Reports to the result on run. Ids 0 and 2 and any id above 2 send a fixed error code and message
 * with no details; id 1 calls notImplemented() instead.
 */
public final class ErrorReporter implements Runnable {
    public final int taskId;
    public final MethodChannel.Result result;

    /**
     * Takes the result first and the id second, the reverse of the field order.
     */
    public ErrorReporter(MethodChannel.Result result, int taskId) {
        this.taskId = taskId;
        this.result = result;
    }

    @Override
    public final void run() {
        // run records nothing, so running the same task twice answers the same result twice.
        switch (this.taskId) {
            case 0:
                this.result.error("access_storage_unavailable",
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0451\u043d\u043d\u044b\u0439 \u0434\u043e\u0441\u0442\u0443\u043f.",
                        null);
                return;
            case 1:
                this.result.notImplemented();
                return;
            case 2:
                this.result.error("HOME_NETWORK_UNAVAILABLE",
                        "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0432\u0435\u0440\u0438\u0442\u044c \u0441\u0435\u0442\u044c Bark.",
                        null);
                return;
            // Any id other than 0, 1 or 2, negative ids included, ends up here.
            default:
                this.result.error("PROBE_UNAVAILABLE",
                        "\u041f\u0440\u043e\u0432\u0435\u0440\u043a\u0430 \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430",
                        null);
                return;
        }
    }
}
