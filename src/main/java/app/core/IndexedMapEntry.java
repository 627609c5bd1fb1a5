/*
 * Map entry for an A_2 map that keeps its key and caches the index where the key was last found.
 * When d() returns a map, reads and writes forward to it. Otherwise refreshIndex checks the cached
 * index against b() and size() and falls back to h(key) when it no longer fits.
 */
package app.core;

import java.util.Map;
import java.util.Objects;

import R1.A_2;
import R1.s_2;

public final class IndexedMapEntry
        extends s_2 {
    public final A_2 owner;
    public final Object key;
    public int index;

    public IndexedMapEntry(A_2 owner, int index) {
        super();
        this.owner = owner;
        // The key is fixed at construction, while the index may later move or become -1.
        this.key = owner.b()[index];
        this.index = index;
    }

    /** Re-locates the key when the map was changed since the cached index was taken. */
    public final void refreshIndex() {
        int cached = this.index;
        Object key = this.key;
        A_2 owner = this.owner;
        // The cached index is reused only while it is below size() and that slot still holds the
        // same key. Otherwise it is looked up again and may become -1.
        if (cached != -1 && cached < owner.size() && Objects.equals(key, owner.b()[this.index])) {
            return;
        }
        this.index = owner.h(key);
    }

    @Override
    public final Object getKey() {
        return this.key;
    }

    @Override
    public final Object getValue() {
        Map map = this.owner.d();
        if (map != null) {
            return map.get(this.key);
        }
        this.refreshIndex();
        int n = this.index;
        if (n == -1) {
            // The key is no longer in the map, so null is returned rather than throwing.
            return null;
        }
        return this.owner.c()[n];
    }

    @Override
    public final Object setValue(Object value) {
        A_2 compactHashMap = owner;
        Map map = compactHashMap.d();
        if (map != null) {
            return map.put(key, value);
        }
        refreshIndex();
        int n = index;
        if (n == -1) {
            // Setting a value on a removed key inserts it again through put and reports no
            // previous value.
            compactHashMap.put(key, value);
            return null;
        }
        Object[] values = compactHashMap.c();
        Object previous = values[n];
        values = compactHashMap.c();
        values[index] = value;
        return previous;
    }
}
