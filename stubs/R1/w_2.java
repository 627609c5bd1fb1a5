// Stand-in for ML Kit's shaded, obfuscated CompactHashMap iterator (kind 0 keys, 1 entries) over the
// map's delegate.
package R1;

import java.util.Iterator;

public class w_2 implements Iterator<Object> {
    private final Iterator<?> iterator;

    public w_2(A_2 owner, int kind) {
        this.iterator = kind == 0 ? owner.d().keySet().iterator() : owner.d().entrySet().iterator();
    }

    @Override
    public boolean hasNext() {
        return iterator.hasNext();
    }

    @Override
    public Object next() {
        return iterator.next();
    }
}
