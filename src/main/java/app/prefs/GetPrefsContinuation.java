package app.prefs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class GetPrefsContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final PrefsCollector collector;

    public GetPrefsContinuation(PrefsCollector prefsCollector, Continuation continuation) {
        super(continuation);
        this.collector = prefsCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit in label marks a resumption, so emit(null, this) continues this frame.
        this.label |= Integer.MIN_VALUE;
        return this.collector.emit(null, this);
    }
}
