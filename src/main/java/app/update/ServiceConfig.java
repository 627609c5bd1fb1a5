/*
 * Value type for a desired-enabled flag, a required revision and an optional mode ID. The
 * constructor rejects a null revision, which hashCode relies on. equals compares all three fields,
 * treating two null mode IDs as equal, and hashCode mixes the same fields, so equal values hash
 * equal. toString prints it in Snapshot(...) form.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import app.bridge.HashHelper;

public final class ServiceConfig {
    public final String revision;
    public final boolean desiredEnabled;
    public final String modeID;

    public ServiceConfig(boolean desiredEnabled, String revision, String modeID) {
        Intrinsics.checkNotNullParameter(revision, "revision");
        this.revision = revision;
        this.desiredEnabled = desiredEnabled;
        this.modeID = modeID;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ServiceConfig)) {
            return false;
        }
        ServiceConfig serviceConfig = (ServiceConfig) obj;
        if (!Intrinsics.areEqual(this.revision, serviceConfig.revision)) {
            return false;
        }
        if (this.desiredEnabled != serviceConfig.desiredEnabled) {
            return false;
        }
        if (Intrinsics.areEqual(this.modeID, serviceConfig.modeID)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = HashHelper.combineBoolean(this.revision.hashCode() * 31, 31, this.desiredEnabled);
        String mode = this.modeID;
        // An absent mode ID adds 0, so it hashes the same as a mode ID whose hashCode is 0.
        return hash + (mode == null ? 0 : mode.hashCode());
    }

    @Override
    public final String toString() {
        return HashHelper.joinParts(new StringBuilder("Snapshot(revision=").append(this.revision)
                .append(", desiredEnabled=").append(this.desiredEnabled)
                .append(", modeID="), this.modeID, ")");
    }
}
