// Stand-in for kotlin-stdlib's SynchronizedLazyImpl, which is not public to Java: a Lazy whose
// initializer runs once under a lock.
package R3;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

public final class i implements Lazy<Object> {
    private Function0<?> initializer;
    private volatile Object value = UNINITIALIZED_VALUE.INSTANCE;

    public i(Function0<?> initializer) {
        this.initializer = initializer;
    }

    @Override
    public Object getValue() {
        Object current = value;
        if (current != UNINITIALIZED_VALUE.INSTANCE) {
            return current;
        }
        synchronized (this) {
            if (value == UNINITIALIZED_VALUE.INSTANCE) {
                value = initializer.invoke();
                initializer = null;
            }
            return value;
        }
    }

    @Override
    public boolean isInitialized() {
        return value != UNINITIALIZED_VALUE.INSTANCE;
    }
}
