// Stand-in for ML Kit's shaded, obfuscated copy of Guava's CompactHashMap. This stand-in always
// keeps its entries in the delegate map (d()), so the array accessors serve empty arrays.
package R1;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class A_2 extends AbstractMap<Object, Object> {
    public static final Object Z = new Object();

    public Object Q;
    public int U;
    public int V;
    private final LinkedHashMap<Object, Object> delegate = new LinkedHashMap<>();

    public Map<Object, Object> d() {
        return delegate;
    }

    public int h(Object key) {
        return -1;
    }

    public int[] a() {
        return new int[0];
    }

    public Object[] b() {
        return new Object[0];
    }

    public Object[] c() {
        return new Object[0];
    }

    public boolean f() {
        return true;
    }

    public int g() {
        return 0;
    }

    public void e(int index, int mask) {
    }

    public Object j(Object key) {
        return delegate.containsKey(key) ? delegate.remove(key) : Z;
    }

    @Override
    public Object put(Object key, Object value) {
        return delegate.put(key, value);
    }

    @Override
    public Set<Map.Entry<Object, Object>> entrySet() {
        return delegate.entrySet();
    }
}
