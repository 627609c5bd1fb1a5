/*
 * Holds the state of one suspended start call between resumptions; invokeSuspend stores the
 * resumed result, sets the sign bit of labelBits and re-enters start with this same object.
 */
package app.service;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Continuation state for the suspending {@link StartVpnCoroutine#start} call.
 */
public final class StartContinuation extends ContinuationImpl {
    public StartVpnCoroutine machine;
    public Object result;
    public int labelBits;
    public final StartVpnCoroutine source;

    public StartContinuation(StartVpnCoroutine source, ContinuationImpl completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return source.start(this);
    }
}
