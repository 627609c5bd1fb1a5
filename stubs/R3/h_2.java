// Stand-in for kotlin-stdlib's SafePublicationLazyImpl, which is not public to Java: the
// initializer (Q) may run more than once, and the first value published (R) wins.
package R3;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

public final class h_2 implements Lazy<Object> {
    private static final AtomicReferenceFieldUpdater<h_2, Object> VALUE =
            AtomicReferenceFieldUpdater.newUpdater(h_2.class, Object.class, "R");

    public volatile Function0<?> Q;
    public volatile Object R;

    @Override
    public Object getValue() {
        Object current = R;
        if (current != UNINITIALIZED_VALUE.INSTANCE) {
            return current;
        }
        Function0<?> initializer = Q;
        if (initializer != null) {
            Object created = initializer.invoke();
            if (VALUE.compareAndSet(this, UNINITIALIZED_VALUE.INSTANCE, created)) {
                Q = null;
                return created;
            }
        }
        return R;
    }

    @Override
    public boolean isInitialized() {
        return R != UNINITIALIZED_VALUE.INSTANCE;
    }
}
