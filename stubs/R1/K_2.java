// Stand-in for ML Kit's shaded, obfuscated copy of Guava's ImmutableList.
package R1;

import java.util.AbstractList;

public class K_2 extends AbstractList<Object> {
    private final Object[] items;

    public K_2(Object[] items) {
        this.items = items;
    }

    @Override
    public Object get(int index) {
        return items[index];
    }

    @Override
    public int size() {
        return items.length;
    }
}
