// Stand-in for ML Kit's shaded, obfuscated copy of Guava's AbstractMapEntry (value equality and hash).
package R1;

import java.util.Map;
import java.util.Objects;

public abstract class s_2 implements Map.Entry<Object, Object> {
    @Override
    public boolean equals(Object object) {
        if (!(object instanceof Map.Entry)) {
            return false;
        }
        Map.Entry<?, ?> that = (Map.Entry<?, ?>) object;
        return Objects.equals(getKey(), that.getKey()) && Objects.equals(getValue(), that.getValue());
    }

    @Override
    public int hashCode() {
        Object key = getKey();
        Object value = getValue();
        return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
    }
}
