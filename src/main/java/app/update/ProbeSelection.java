/*
 * Value pair of a chosen transport and the reason for choosing it. ProbeEvent checks both against
 * the TransportObservations sets and serialises them, and equality, hash and text form use both
 * fields.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class ProbeSelection {
    public final String transport;
    public final String reason;

    public ProbeSelection(String transport, String reason) {
        this.transport = transport;
        this.reason = reason;
    }

    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProbeSelection)) return false;
        ProbeSelection that = (ProbeSelection) other;
        if (!Intrinsics.areEqual(this.transport, that.transport)) return false;
        return Intrinsics.areEqual(this.reason, that.reason);
    }

    public final int hashCode() {
        // Combined as transport hash times 31 plus reason hash; for example, hashes 2 and 5 give
        // 67.
        return this.reason.hashCode() + this.transport.hashCode() * 31;
    }

    public final String toString() {
        return "Selection(transport=" + this.transport + ", reason=" + this.reason + ")";
    }
}
