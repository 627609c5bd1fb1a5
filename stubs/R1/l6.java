// Stand-in for ML Kit's shaded, obfuscated enum of a log event's state.
package R1;

public enum l6 {
}
