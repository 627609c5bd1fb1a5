/*
 * Holds the suspended locals of NetworkProbe.runProbe between resumptions; invokeSuspend stores
 * the resumed value and re-enters runProbe with this object.
 */
package app.update;

import java.util.Iterator;
import java.util.List;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import okhttp3.OkHttpClient;

public final class FetchContinuation extends ContinuationImpl {
    public int labelState;
    public final NetworkProbe owner;
    public Iterator itemIterator;
    public List itemList;
    public OkHttpClient client;
    public Object firstValue;
    public Object secondValue;
    public Object thirdValue;
    public Object fourthValue;
    public Object resultValue;

    public FetchContinuation(NetworkProbe probe, ContinuationImpl impl) {
        super(impl);
        this.owner = probe;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.resultValue = obj;
        // Following the Kotlin coroutine convention, the sign bit marks this as a resumed call;
        // runProbe gets null for its other arguments.
        this.labelState |= Integer.MIN_VALUE;
        return this.owner.runProbe(null, null, null, this);
    }
}
