/*
 * Puts four unrelated two-argument functions behind one Function2, chosen by dispatcher, with
 * action holding what the chosen branch needs. The four are a comparator that ranks names by their
 * CheckResult in a map, a writer that calls a Method on a Wire message builder, a writer that sets
 * a Field on it, and a fold step that checks coroutine context elements against a SafeCollector's
 * collectContext. Every Throwable, checked or not, is rethrown unwrapped through sneakyThrow, so
 * reflection failures reach the caller as they were raised.
 */
package app.update;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.ChildHandle;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.internal.SafeCollector;
import kotlinx.coroutines.internal.ScopeCoroutine;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;

public final class DispatchFunction2 implements Function2 {
    /**
     * 0, 1 and 2 select the comparator, Method and Field branches; any other value selects the
     * SafeCollector step.
     */
    public final int dispatcher;
    public final Object action;

    public DispatchFunction2(int dispatcher, Object action) {
        this.dispatcher = dispatcher;
        this.action = action;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        try {
            switch (this.dispatcher) {
                case 0: {
                    String first = (String) p1;
                    String second = (String) p2;
                    LinkedHashMap results = (LinkedHashMap) this.action;
                    // getValue throws NoSuchElementException for a name with no entry, so every
                    // compared name must be a key in the map.
                    CheckResult secondResult = (CheckResult) MapsKt.getValue(results, second);
                    CheckResult firstResult = (CheckResult) MapsKt.getValue(results, first);
                    // Success rates compared by cross-multiplying
                    long secondRate = (long) secondResult.successes * firstResult.attempts;
                    long firstRate = (long) firstResult.successes * secondResult.attempts;
                    int order;
                    // A higher success rate sorts first. Example: first has 3 of 4 and second has
                    // 1 of 2, so secondRate is 1*4=4 and firstRate is 3*2=6, the result is -1, and
                    // first leads. Widening to long stops the products from overflowing int.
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
                    // From here the success rates are tied. A known latency beats an unknown one,
                    // and of two different known latencies the lower comes first. Equal or
                    // both-unknown latencies fall back to more bars first, and the final return of
                    // 1 covers a known second against an unknown first.
                    if (secondLatency == null && firstLatency != null) {
                        return -1;
                    }
                    if (secondLatency == null || firstLatency != null) {
                        return secondLatency != null && firstLatency != null && !secondLatency.equals(firstLatency)
                                ? Intrinsics.compare(firstLatency.intValue(), secondLatency.intValue())
                                : Intrinsics.compare(secondResult.bars, firstResult.bars);
                    }
                    return 1;
                }
                case 1: {
                    com.squareup.wire.Message.Builder builder = (com.squareup.wire.Message.Builder) p1;
                    Intrinsics.checkNotNullParameter(builder, "builder");
                    // p2 becomes the single argument of the Method in action, so that Method must
                    // take exactly one parameter.
                    Object[] args = {p2};
                    ((Method) this.action).invoke(builder, args);
                    return Unit.INSTANCE;
                }
                case 2: {
                    com.squareup.wire.Message.Builder builder = (com.squareup.wire.Message.Builder) p1;
                    // p2 is written straight into the Field in action on the builder, bypassing
                    // any setter.
                    Intrinsics.checkNotNullParameter(builder, "builder");
                    ((Field) this.action).set(builder, p2);
                    return Unit.INSTANCE;
                }
                default: {
                    // p1 is the running count, and p2 is an element that is compared with the
                    // element stored under the same key in the collector's collectContext.
                    int count = (Integer) p1;
                    CoroutineContext.Element element = (CoroutineContext.Element) p2;
                    CoroutineContext.Key key = element.getKey();
                    CoroutineContext.Element collectElement = ((SafeCollector) this.action).collectContext.get(key);
                    if (key != Job.Key) {
                        // A non-Job element must be the identical instance; a mismatch returns
                        // Integer.MIN_VALUE instead of a count.
                        return element != collectElement ? Integer.MIN_VALUE : count + 1;
                    }
                    Job expectedJob = (Job) collectElement;
                    Job job = (Job) element;
                    // Walk up through scope coroutines to the job that owns the emission
                    while (job != null) {
                        // The walk stops at the expected job or at the first job that is not a
                        // ScopeCoroutine. A scope with no parent handle ends the walk at null.
                        if (job == expectedJob || !(job instanceof ScopeCoroutine)) {
                            break;
                        }
                        Job parentJob = null;
                        ChildHandle handle = ((ScopeCoroutine) job).getParentHandle$kotlinx_coroutines_core();
                        if (handle != null) {
                            parentJob = handle.getParent();
                        }
                        job = parentJob;
                    }
                    if (job != expectedJob) {
                        throw new IllegalStateException(("Flow invariant is violated:\n\t\tEmission from another coroutine is detected.\n\t\tChild of " + job + ", expected child of " + expectedJob + ".\n\t\tFlowCollector is not thread-safe and concurrent emissions are prohibited.\n\t\tTo mitigate this restriction please use 'channelFlow' builder instead of 'flow'").toString());
                    }
                    // When expectedJob is null, getting here means the walk ended at null, and the
                    // element adds nothing to the count.
                    return expectedJob != null ? count + 1 : count;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
