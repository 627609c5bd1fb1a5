// Stand-in for ML Kit's shaded, obfuscated copy of Guava's ImmutableList iteration marker.
package S1;

public class T4 {
}
