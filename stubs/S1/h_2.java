// Stand-in for ML Kit's shaded, obfuscated log event wrapper (second copy): details (R), record (S).
package S1;

public class h_2 {
    public Object R;
    public Object S;
}
