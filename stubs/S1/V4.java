// Stand-in for ML Kit's shaded, obfuscated holder of the empty ImmutableList iteration marker.
package S1;

public final class V4 {
    public static final T4 R = new T4();
}
