/*
 * Value holding whether a transport preference is enabled, the chosen transport and a revision
 * string, with data-class style equality, hashing and text form. equals needs the same enabled
 * flag plus null-safe matches on transport and revision. ProbeAction passes an instance to
 * TransportProbeManager.isTargetCurrent, and ProbeContinuation keeps one across suspensions.
 */
package app.update;

import app.bridge.HashHelper;

import kotlin.jvm.internal.Intrinsics;

public final class TransportPreference {
    public final boolean enabled;
    public final String revision;
    public final String transport;

    public TransportPreference(boolean enabled, String transport, String revision) {
        this.enabled = enabled;
        this.transport = transport;
        this.revision = revision;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransportPreference)) {
            return false;
        }
        TransportPreference transportPreference = (TransportPreference) obj;
        if (this.enabled != transportPreference.enabled || !Intrinsics.areEqual(transport, transportPreference.transport) || !Intrinsics.areEqual(revision, transportPreference.revision)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // revision is dereferenced directly, so it must be non-null when hashed; transport goes
        // through HashHelper.combineNullable, and the constructor checks neither.
        return this.revision.hashCode() + HashHelper.combineNullable(transport, (Boolean.hashCode(this.enabled) * 31) + 0, 31);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("TransportPreference(enabled=");
        stringBuilder.append(enabled);
        stringBuilder.append(", transport=");
        stringBuilder.append(transport);
        stringBuilder.append(", revision=");
        return HashHelper.joinParts(stringBuilder, revision, ")");
    }
}
