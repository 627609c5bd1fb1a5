/*
 * Keeps the suspended locals of NetworkProbe.collectResults, such as the probe path, a result map
 * and its iterator, and re-enters that method with itself on each resume.
 */
package app.update;

import java.util.Iterator;
import java.util.LinkedHashMap;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StateContinuation extends ContinuationImpl {
    public int labelState;
    public NetworkProbe owner;
    public Object resultValue;
    public ProbePath path;
    public Object firstValue;
    public Object secondValue;
    public LinkedHashMap valueMap;
    public Iterator entryIterator;
    public String currentKey;

    public StateContinuation(Continuation completion) {
        super(completion);
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.resultValue = result;
        // Following the Kotlin coroutine convention, the sign bit marks a resumed call;
        // collectResults gets null for its other arguments.
        this.labelState |= Integer.MIN_VALUE;
        return NetworkProbe.collectResults(null, null, this);
    }
}
