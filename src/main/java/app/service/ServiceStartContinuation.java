/*
 * Keeps the suspended state of NetworkRecovery.runFallbackChain, with transport, L$0 and I$0
 * holding values across suspensions. When resumed, it records the result, sets label's top bit,
 * and re-enters runFallbackChain with itself as the continuation.
 */
package app.service;

import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.functions.Function1;

public final class ServiceStartContinuation extends ContinuationImpl {
    public NetworkRecovery transport;
    public Function1 L$0;
    public int I$0;
    public Object result;
    public int label;
    public final NetworkRecovery runner;

    public ServiceStartContinuation(NetworkRecovery runner, ContinuationImpl completion) {
        super(completion);
        this.runner = runner;
    }

    @Override
    public final Object invokeSuspend(Object it) {
        this.result = it;
        this.label |= Integer.MIN_VALUE;
        return this.runner.runFallbackChain(null, null, null, null, this);
    }
}
