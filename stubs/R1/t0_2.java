// Stand-in for ML Kit's shaded, obfuscated copy of the Firebase Protobuf.IntEncoding enum.
package R1;

public enum t0_2 {
    DEFAULT
}
