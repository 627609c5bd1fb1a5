// Stand-in for ML Kit's shaded, obfuscated enum of a log event's state (second copy).
package S1;

public enum m3_2 {
}
