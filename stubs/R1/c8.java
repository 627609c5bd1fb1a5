// Stand-in for ML Kit's shaded, obfuscated logging options of an event (its user-agent value).
package R1;

public class c8 {
    public String d;
}
