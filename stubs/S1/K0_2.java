// Stand-in for ML Kit's shaded, obfuscated log event details (second copy): options (R), state (S).
package S1;

public class K0_2 {
    public Object R;
    public Object S;
}
