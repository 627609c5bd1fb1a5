/*
 * Provides set views over an A_2 map, where kind 0 works on entries and any other kind on keys.
 * Every operation first calls d(): when it returns a map, the call is forwarded to that map's
 * entrySet or keySet. Otherwise the view works directly on A_2's arrays and counters, treating
 * h(key) == -1 as absent. The view keeps no copy of its own, so every read sees the current map
 * and every removal changes it.
 */
package app.core;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import R1.A_2;
import R1.v5;
import R1.w_2;

/**
 * Entry set (kind 0) or key set (any other kind) view over the backing map.
 */
public final class HashMapView
        extends AbstractSet {
    /**
     * Only 0 selects entry behaviour. Every other value, not just 1, gives the key view.
     */
    public final int kind;
    public final A_2 backing;

    public HashMapView(A_2 backing, int kind) {
        super();
        this.kind = kind;
        this.backing = backing;
    }

    @Override
    public final void clear() {
        // Both kinds clear the whole backing map, since a view cannot be emptied without emptying
        // the map.
        switch (this.kind) {
            case 0: {
                this.backing.clear();
                return;
            }
            default: {
                this.backing.clear();
            }
        }
    }

    @Override
    public final boolean contains(Object object) {
        switch (this.kind) {
            case 0: {
                A_2 compactHashMap = this.backing;
                Map map = compactHashMap.d();
                if (map != null) {
                    return map.entrySet().contains(object);
                }
                // An entry counts as present only when its key is found and the value stored at
                // that index matches by Objects.equals, so a null value matches a stored null.
                // Objects that are not Map.Entry are never contained.
                if (object instanceof Map.Entry) {
                    Map.Entry entry = (Map.Entry)object;
                    int n = compactHashMap.h(entry.getKey());
                    if (n != -1 && Objects.equals(compactHashMap.c()[n], entry.getValue())) {
                        return true;
                    }
                    return false;
                }
                return false;
            }
            default: {
                // In the key view, membership is the same as the map's containsKey.
                return this.backing.containsKey(object);
            }
        }
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0: {
                A_2 compactHashMap = this.backing;
                Map map = compactHashMap.d();
                if (map != null) {
                    return map.entrySet().iterator();
                }
                // The iterator receives the same map, with 1 for the entry view here and 0 for the
                // key view below.
                return new w_2(compactHashMap, 1);
            }
            default: {
                A_2 compactHashMap = this.backing;
                Map map = compactHashMap.d();
                if (map != null) {
                    return map.keySet().iterator();
                }
                return new w_2(compactHashMap, 0);
            }
        }
    }

    @Override
    public final boolean remove(Object object) {
        switch (this.kind) {
            case 0: {
                A_2 compactHashMap = this.backing;
                Map map2 = compactHashMap.d();
                if (map2 != null) {
                    return map2.entrySet().remove(object);
                }
                // Objects that are not entries are rejected, as is any call where f() returns
                // true, before the table is touched.
                if (!(object instanceof Map.Entry) || compactHashMap.f()) {
                    return false;
                }
                Map.Entry entry = (Map.Entry)object;
                int mask = compactHashMap.g();
                Object key = entry.getKey();
                Object value = entry.getValue();
                Object table = compactHashMap.Q;
                // Fails fast with NullPointerException rather than passing a null Q into v5.a.
                Objects.requireNonNull(table);
                // The lookup matches on both key and value and returns -1 when no slot fits. So
                // removing (k, 2) while the map holds (k, 1) returns false and leaves the map
                // unchanged.
                int index = v5.a(key, value, mask, table, compactHashMap.a(), compactHashMap.b(), compactHashMap.c());
                if (index == -1) {
                    return false;
                }
                // After e runs, V drops by one for the removed entry and U rises by 32; this path
                // makes both changes itself.
                compactHashMap.e(index, mask);
                compactHashMap.V--;
                compactHashMap.U += 32;
                return true;
            }
            default: {
                A_2 compactHashMap = this.backing;
                Map map = compactHashMap.d();
                if (map != null) {
                    return map.keySet().remove(object);
                }
                // Key removal reports success whenever j returns anything other than the sentinel
                // A_2.Z.
                return compactHashMap.j(object) != A_2.Z;
            }
        }
    }

    @Override
    public final int size() {
        switch (this.kind) {
            case 0: {
                // Both views report the map's size, since each entry has exactly one key.
                return this.backing.size();
            }
            default: {
                return this.backing.size();
            }
        }
    }
}
