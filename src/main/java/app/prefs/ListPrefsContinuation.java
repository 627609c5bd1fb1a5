package app.prefs;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ListPrefsContinuation extends ContinuationImpl {
    public int label;
    public Object result;
    public final ListPrefsCollector collector;

    public ListPrefsContinuation(ListPrefsCollector listPrefsCollector, Continuation continuation) {
        super(continuation);
        this.collector = listPrefsCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        // The sign bit in label marks a resumption, so emit(null, this) continues this frame.
        this.label |= Integer.MIN_VALUE;
        return this.collector.emit(null, this);
    }
}
