// Stand-in for ML Kit's barcode scanner factory component (not in the served ML Kit jars), which
// DelegatingFunction kind 3 looks up in MlKitContext and asks for a client.
package U2;

public final class b_2 {
    public final c_2 a(Q2.b_2 options) {
        return new c_2(options);
    }
}
