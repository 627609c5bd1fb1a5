// Stand-in for ML Kit's shaded, obfuscated copy of Guava's RegularImmutableList (second copy).
package S1;

import java.util.AbstractList;

public class X4 extends AbstractList<Object> {
    public static final X4 U = new X4(new Object[0], 0);

    private final Object[] items;
    private final int count;

    public X4(Object[] items, int count) {
        this.items = items;
        this.count = count;
    }

    @Override
    public Object get(int index) {
        if (index >= count) {
            throw new IndexOutOfBoundsException();
        }
        return items[index];
    }

    @Override
    public int size() {
        return count;
    }
}
