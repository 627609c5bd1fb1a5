// Stand-in for an obfuscated ML Kit / Play-services holder of a marker read at class init.
package O2;

public final class c_2 {
    public static final E1.d_2 a = new E1.d_2();
}
