/*
 * Pairs a transport id with the reason for switching to it, with value equality, hashing and a
 * text form.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class Decision {

    public final String transportId;
    public final SwitchReason reason;

    public Decision(@NotNull String transportId, @NotNull SwitchReason reason) {

        // Only reason is null-checked; transportId must still be non-null, because hashCode calls
        // its hashCode without a check.
        Intrinsics.checkNotNullParameter(reason, "reason");

        this.transportId = transportId;
        this.reason = reason;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Decision)) {
            return false;
        }

        final Decision decision = (Decision) obj;

        if (!Intrinsics.areEqual(this.transportId, decision.transportId)) {
            return false;
        }

        // Reasons are enum constants, so a reference comparison decides equality.
        if (this.reason != decision.reason) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {

        // Result is transportId.hashCode() * 31 + reason.hashCode(), which matches the two fields
        // equals compares.
        int result = this.transportId.hashCode() * 31;

        result = result + this.reason.hashCode();

        return result;
    }

    @Override
    public final String toString() {

        return "Decision(transportId=" + this.transportId + ", reason=" + this.reason + ")";
    }
}
