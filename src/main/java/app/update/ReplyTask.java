/*
 * Settles the callback waiting on a ProbeConnection for one reply code, and does nothing if that
 * callback is no longer pending, e.g. after close. Code 3 closes the connection and then passes
 * the service's value through. Other codes give true only when value is true, the connection is
 * active and probe returns true. Code 1 stores that result in serviceReady.
 */
package app.update;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ReplyTask implements Runnable {
    public final ProbeConnection connection;
    public final int what;
    public final boolean value;

    public ReplyTask(ProbeConnection connection, int what, boolean value) {
        this.connection = connection;
        this.what = what;
        this.value = value;
    }

    @Override
    public final void run() {
        ProbeConnection connection = this.connection;
        int what = this.what;
        boolean value = this.value;
        Function1 reply = (Function1) connection.pendingReplies.remove(Integer.valueOf(what));
        if (reply == null) {
            return;
        }
        if (what == 3) {
            connection.close();
            // The connection is closed before the stop callback runs, so the caller sees it
            // already torn down.
            reply.invoke(value);
            return;
        }
        boolean ok;
        if (value && connection.active) {
            Function0 probe = connection.probe;
            Object result;
            try {
                result = probe.invoke();
            } catch (Throwable e) {
                result = ResultKt.createFailure(e);
            }
            // A failed probe counts as a negative answer
            ok = (Boolean) (result instanceof Result.Failure ? Boolean.FALSE : result);
        } else {
            ok = false;
        }
        if (what == 1) {
            connection.serviceReady = ok;
        }
        reply.invoke(ok);
        // A false result closes the connection unless a stop is pending, in which case the stop's
        // own reply does the closing.
        if (!ok && !connection.pendingReplies.containsKey(3)) {
            connection.close();
        }
    }
}
