// Stand-in for ML Kit's shaded, obfuscated logging options of an event (second copy).
package S1;

public class o4_2 {
    public String d;
}
