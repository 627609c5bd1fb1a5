package app.update;

import java.util.Iterator;
import java.util.LinkedHashMap;

public final class StateContinuation extends X3.c_2 {
    public int labelState;
    public NetworkProbe owner;
    public Object resultValue;
    public ProbePath repository;
    public Object firstValue;
    public Object secondValue;
    public LinkedHashMap valueMap;
    public Iterator entryIterator;
    public String currentKey;

    public StateContinuation(V3.d_2 completion) {
        super(completion);
    }

    @Override
    public final Object m(Object result) {
        this.resultValue = result;
        // The sign bit marks a resume; collectResults is called with null arguments and this
        // object, which carries resultValue.
        this.labelState |= Integer.MIN_VALUE;
        NetworkProbe probe = NetworkProbe.INSTANCE;
        return NetworkProbe.collectResults(null, null, this);
    }
}
