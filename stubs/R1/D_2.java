// Stand-in for ML Kit's shaded, obfuscated copy of Guava's ImmutableList.Builder (a, add; c, build).
package R1;

import java.util.ArrayList;

public class D_2 {
    private final ArrayList<Object> items = new ArrayList<>();

    public D_2 a(Object item) {
        items.add(item);
        return this;
    }

    public K_2 c() {
        return new K_2(items.toArray());
    }
}
