// Stand-in for an obfuscated ML Kit holder of a constant read at class init (second copy).
package S1;

public final class T0_2 {
    public static final int a = 0;
}
