// Stand-in for ML Kit's shaded, obfuscated log event details: its options (a) and state (b).
package o;

public class K0_2 {
    public Object a;
    public Object b;
}
