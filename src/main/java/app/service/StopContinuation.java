/*
 * Holds the state of one suspended stop call; invokeSuspend stores the resumed result, sets the
 * sign bit of labelBits and re-enters stop with this object.
 */
package app.service;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class StopContinuation extends ContinuationImpl {
    public StopVpnCoroutine machine;
    public Object result;
    public int labelBits;
    public final StopVpnCoroutine source;

    public StopContinuation(StopVpnCoroutine source, ContinuationImpl completion) {
        super(completion);
        this.source = source;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        this.labelBits |= Integer.MIN_VALUE;
        return source.stop(this);
    }
}
