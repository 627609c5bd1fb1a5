package app.cancel;

import android.os.CancellationSignal;

import com.zenbefen.core.libbox.Func;

import java.util.concurrent.Future;

/**
 * A cancel hook handed to the core (libbox Func). Kind 8 cancels a DnsResolver query: it signals
 * the query's CancellationSignal and cancels the future its caller waits on.
 */
public final class CancelTask implements Func {
    public final Object signal;
    public final int kind;
    public final Object future;

    public CancelTask(Object signal, int kind, Object future) {
        this.signal = signal;
        this.kind = kind;
        this.future = future;
    }

    @Override
    public void invoke() {
        if (kind == 8) {
            ((CancellationSignal) signal).cancel();
            ((Future) future).cancel(false);
        }
    }
}
