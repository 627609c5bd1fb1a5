package app.schedule;

import app.update.ProbeConnection;
import app.update.ReplyTask;

import kotlin.jvm.functions.Function1;

/**
 * Reply timeout of a probe connection (kind 1, scheduled by ProbeConnection.scheduleTimeout on its
 * worker): when the reply registered for the token is still the one that was pending at
 * scheduling time, it is answered false as if the service had refused.
 */
public final class TimeoutTask implements Runnable {
    public final ProbeConnection connection;
    public final int token;
    public final Function1 callback;
    public final int kind;

    public TimeoutTask(ProbeConnection connection, int token, Function1 callback, int kind) {
        this.connection = connection;
        this.token = token;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 1:
                // A reply answered in the meantime (or replaced by a newer one) is left alone.
                if (callback != null && connection.pendingReplies.get(Integer.valueOf(token)) == callback) {
                    new ReplyTask(connection, token, false).run();
                }
                return;
            default:
                throw new IllegalStateException("TimeoutTask kind " + kind);
        }
    }
}
