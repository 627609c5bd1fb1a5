// Stand-in for ML Kit's shaded, obfuscated system-info record builder of a log event.
package R1;

public class b8 {
    public Object a;
    public Object b;
    public String c;
    public String d;
    public String e;
    public Boolean g;
    public Integer i;
    public Object j;
    public Object k;
}
