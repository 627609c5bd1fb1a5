package app.update;

import g4.i;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

/**
 * Several two-argument functions chosen by dispatcher: 0 orders result keys, 1 and 2 set a builder
 * value through a Method or a Field, any other value checks the context of a flow emission.
 */
public final class DispatchFunction2 implements f4.p_2 {
    public final int dispatcher;
    public final Object action;

    public DispatchFunction2(int dispatcher, Object action) {
        this.dispatcher = dispatcher;
        this.action = action;
    }

    @Override
    public final Object d(Object obj, Object obj2) {
        try {
            switch (this.dispatcher) {
                // Orders keys best first: higher success rate, then known latency before unknown,
                // then lower latency, then more bars.
                case 0: {
                    String first = (String) obj;
                    String second = (String) obj2;
                    LinkedHashMap results = (LinkedHashMap) this.action;
                    CheckResult secondResult = (CheckResult) S3.v_2.c(results, second);
                    CheckResult firstResult = (CheckResult) S3.v_2.c(results, first);
                    // Success rates compared by cross-multiplying
                    long secondRate = (long) secondResult.successes * firstResult.attempts;
                    long firstRate = (long) firstResult.successes * secondResult.attempts;
                    int order;
                    if (secondRate < firstRate) {
                        order = -1;
                    } else if (secondRate == firstRate) {
                        order = 0;
                    } else {
                        order = 1;
                    }
                    if (order != 0) {
                        return order;
                    }
                    // Negative latencies count as unknown
                    Integer secondLatency = secondResult.latencyMs;
                    if (secondLatency == null || secondLatency.intValue() < 0) {
                        secondLatency = null;
                    }
                    Integer firstLatency = firstResult.latencyMs;
                    if (firstLatency == null || firstLatency.intValue() < 0) {
                        firstLatency = null;
                    }
                    // A known latency sorts before an unknown one.
                    if (secondLatency == null && firstLatency != null) {
                        return -1;
                    }
                    if (secondLatency == null || firstLatency != null) {
                        // Equal latencies, or both unknown, fall through to bars.
                        return secondLatency != null && firstLatency != null && !secondLatency.equals(firstLatency)
                                ? i.f(firstLatency.intValue(), secondLatency.intValue())
                                : i.f(secondResult.bars, firstResult.bars);
                    }
                    return 1;
                }
                case 1: {
                    com.squareup.wire.u_2 builder = (com.squareup.wire.u_2) obj;
                    i.e(builder, "builder");
                    Object[] args = {obj2};
                    ((Method) this.action).invoke(builder, args);
                    return R3.l_2.a;
                }
                case 2: {
                    com.squareup.wire.u_2 builder = (com.squareup.wire.u_2) obj;
                    i.e(builder, "builder");
                    ((Field) this.action).set(builder, obj2);
                    return R3.l_2.a;
                }
                default: {
                    // Folds over the elements of the emitting context. Any element other than the
                    // collector's own yields Integer.MIN_VALUE; otherwise the count grows by one.
                    int count = (Integer) obj;
                    V3.g_2 element = (V3.g_2) obj2;
                    V3.h_2 key = element.getKey();
                    V3.g_2 collectElement = ((u4.s_2) this.action).U.t(key);
                    if (key != q4.s_2.R) {
                        return element != collectElement ? Integer.MIN_VALUE : count + 1;
                    }
                    q4.X_2 expectedJob = (q4.X_2) collectElement;
                    q4.X_2 job = (q4.X_2) element;
                    // Walk up through scope coroutines to the job that owns the emission
                    while (job != null) {
                        if (job == expectedJob || !(job instanceof v4.s_2)) {
                            break;
                        }
                        q4.X_2 parentJob = null;
                        q4.k handle = (q4.k) q4.e0_2.R.get((v4.s_2) job);
                        if (handle != null) {
                            parentJob = handle.getParent();
                        }
                        job = parentJob;
                    }
                    if (job != expectedJob) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + job + ", expected child of " + expectedJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    }
                    // The job element adds to the count only when the collector has a job.
                    return expectedJob != null ? count + 1 : count;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped; the generic cast is unchecked, so no
            // wrapping exception is needed.
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
