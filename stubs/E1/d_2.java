// Stand-in for an obfuscated ML Kit / Play-services marker type whose instance is only read.
package E1;

public final class d_2 {
}
