// Stand-in for ML Kit's BarcodeScannerOptions (its API classes are not in the served ML Kit jars),
// as DelegatingFunction kind 3 passes it to the scanner factory.
package Q2;

public final class b_2 {
}
