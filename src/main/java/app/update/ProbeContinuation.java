/*
 * Continuation frame for TransportProbeManager.probeTransport. Its fields keep the probe's local
 * state (active target, path, preference, attempt count, check results, history and cancel flag)
 * so the probe can suspend and continue where it stopped. invokeSuspend records the resume value,
 * sets the label's sign bit and re-enters probeTransport with this frame.
 */
package app.update;

import android.net.ConnectivityManager;

import com.zenbefen.zenbefen.TransportProbeManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.ArrayDeque;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

@SuppressWarnings({"rawtypes", "unchecked", "varargs", "UnusedAssignment"})
public final class ProbeContinuation extends ContinuationImpl {
    public Object result;
    public int label;

    public ProbeContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        label |= Integer.MIN_VALUE;
        return TransportProbeManager.probeTransport(this);
    }
    public Active active;
    public ConnectivityManager connectivity;
    public int attempt;
    public LinkedHashMap checks;
    public long checkedAtMs;
    public TransportPreference preference;
    public Map entries;
    public Object owner;
    public NetworkWatcher watcher;
    public ProbePath path;
    public AtomicBoolean cancelled;
    public String transport;
    public ArrayDeque history;
    public Object pending;
}
