package app.core;

import java.util.Map;
import java.util.Objects;

import R1.A_2;
import R1.s_2;

/**
 * Caches the key and an array index. The index can go stale after map changes, so it is checked
 * again before each array read or write.
 */
public final class IndexedMapEntry
        extends s_2 {
    public final A_2 owner;
    public final Object key;
    public int index;

    public IndexedMapEntry(A_2 owner, int n) {
        super();
        this.owner = owner;
        Object object = A_2.Z;
        this.key = owner.b()[n];
        this.index = n;
    }

    /** Re-locates the key when the map was changed since the cached index was taken. */
    public final void refreshIndex() {
        int n = this.index;
        Object object = this.key;
        A_2 object2 = this.owner;
        // The cached index is still valid when it is in range and the same key sits there.
        if (n != -1 && n < object2.size() && Objects.equals(object, object2.b()[this.index])) {
            return;
        }
        Object object3 = A_2.Z;
        // This becomes -1 when the key is no longer in the map.
        this.index = object2.h(object);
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
            // An entry whose key was removed reads as null.
            return null;
        }
        return this.owner.c()[n];
    }

    @Override
    public final Object setValue(Object value) {
        A_2 compactHashMap = owner;
        Map map = compactHashMap.d();
        Object object = key;
        if (map != null) {
            return map.put(object, value);
        }
        refreshIndex();
        int n = index;
        if (n == -1) {
            // The key was removed since this entry was made, so it is put back and null is
            // returned.
            compactHashMap.put(object, value);
            return null;
        }
        Object[] objectArray = compactHashMap.c();
        Object object3 = objectArray[n];
        objectArray = compactHashMap.c();
        int n2 = index;
        objectArray[n2] = value;
        return object3;
    }
}
