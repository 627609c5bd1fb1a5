// Stand-in for ML Kit's shaded, obfuscated log event wrapper: its details (S) and its record (T).
package F4;

public class h_2 {
    public Object S;
    public Object T;
}
