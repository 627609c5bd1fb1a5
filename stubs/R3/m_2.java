// Stand-in for kotlin-stdlib's UnsafeLazyImpl with its initializer (Q) and value (R) fields,
// which the real class keeps private: no locking at all.
package R3;

import kotlin.Lazy;
import kotlin.UNINITIALIZED_VALUE;
import kotlin.jvm.functions.Function0;

public final class m_2 implements Lazy<Object> {
    public Function0<?> Q;
    public Object R;

    @Override
    public Object getValue() {
        if (R == UNINITIALIZED_VALUE.INSTANCE) {
            R = Q.invoke();
            Q = null;
        }
        return R;
    }

    @Override
    public boolean isInitialized() {
        return R != UNINITIALIZED_VALUE.INSTANCE;
    }
}
