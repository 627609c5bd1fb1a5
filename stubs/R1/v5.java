// Stand-in for ML Kit's shaded, obfuscated copy of Guava's CompactHashing (a = remove an entry from
// the hash table; -1 when the entry is not there).
package R1;

public final class v5 {
    private v5() {
    }

    public static int a(Object key, Object value, int mask, Object table, int[] entries, Object[] keys, Object[] values) {
        return -1;
    }
}
