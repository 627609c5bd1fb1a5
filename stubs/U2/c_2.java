// Stand-in for ML Kit's barcode scanner client (not in the served ML Kit jars); a0 is the default
// options DelegatingFunction kind 3 uses for a null argument.
package U2;

public final class c_2 {
    public static final Q2.b_2 a0 = new Q2.b_2();

    public final Q2.b_2 options;

    public c_2(Q2.b_2 options) {
        this.options = options;
    }
}
