package app.prefs;

public final class SetPrefsContinuation extends X3.c_2 {
    public int label;
    public Object result;
    public final PrefsCollector collector;

    public SetPrefsContinuation(PrefsCollector prefsCollector, V3.d_2 continuation) {
        super(continuation);
        this.collector = prefsCollector;
    }

    @Override
    public final Object m(Object obj) {
        this.result = obj;
        // The sign bit in label marks a resumption, so a(null, this) continues this frame.
        this.label |= Integer.MIN_VALUE;
        return this.collector.a(null, this);
    }
}
