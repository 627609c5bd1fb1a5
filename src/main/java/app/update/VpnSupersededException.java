/*
 * Checked exception with a fixed message that carries a caller-supplied reason string.
 */
package app.update;

public final class VpnSupersededException extends Exception {
    public final String reason;

    public VpnSupersededException(String reason) {
        super("VPN intent superseded");
        this.reason = reason;
    }
}
