package app.update;

import io.sentry.android.core.SentryAndroidOptions;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.Callable;

/**
 * One Callable for several jobs chosen by runnable: 0 resolves a host on a given Network, 1 to 3
 * serialize a Sentry item to bytes, and any other value calls the Sentry Android core with the
 * given options.
 */
public final class CallableTask implements Callable {
    public final int runnable;
    public final Object action;
    public final Object timeout;

    public CallableTask(Object action, int runnable, Object timeout) {
        this.runnable = runnable;
        this.action = action;
        this.timeout = timeout;
    }

    @Override
    public final Object call() throws IOException {
        switch (this.runnable) {
            case 0:
                // This lookup blocks; running it as a Callable lets the caller bound it with a
                // timeout and cancel it.
                return ((NetworkDnsTransport) this.action).network.getAllByName((String) this.timeout);
            // Cases 1 to 3 differ only in the item type they cast to; each writes into memory with
            // the charset io.sentry.c1_2.d.
            case 1: {
                io.sentry.Q_2 serializer = (io.sentry.Q_2) this.action;
                io.sentry.L1_2 item = (io.sentry.L1_2) this.timeout;
                try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, io.sentry.c1_2.d))) {
                    serializer.e(item, writer);
                    return stream.toByteArray();
                }
            }
            case 2: {
                io.sentry.Q_2 serializer = (io.sentry.Q_2) this.action;
                io.sentry.T0_2 item = (io.sentry.T0_2) this.timeout;
                try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, io.sentry.c1_2.d))) {
                    serializer.e(item, writer);
                    return stream.toByteArray();
                }
            }
            case 3: {
                io.sentry.Q_2 serializer = (io.sentry.Q_2) this.action;
                io.sentry.clientreport.b_2 item = (io.sentry.clientreport.b_2) this.timeout;
                try (ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, io.sentry.c1_2.d))) {
                    serializer.e(item, writer);
                    return stream.toByteArray();
                }
            }
            default:
                return io.sentry.android.core.F_2.c(((io.sentry.android.core.D_2) this.action).Q,
                        (SentryAndroidOptions) this.timeout);
        }
    }
}
