/*
 * Holds the configuration a session currently owns: a mode id, a path and a SHA-256 digest.
 * Instances are compared, hashed and printed by all three fields, so two configs match only when
 * mode, path and digest all agree.
 */
package app.service;

import kotlin.jvm.internal.Intrinsics;

import app.bridge.HashHelper;

public final class ActiveOwnedConfig {
    public final String modeId;
    public final String path;
    public final String sha256;

    /**
     * modeId and sha256 are passed to Intrinsics.checkNotNullParameter but path is not; path is also the only field hashed
     * through combineNullable.
     */
    public ActiveOwnedConfig(String modeId, String path, String sha256) {
        Intrinsics.checkNotNullParameter(modeId, "modeId");
        Intrinsics.checkNotNullParameter(sha256, "sha256");
        this.modeId = modeId;
        this.path = path;
        this.sha256 = sha256;
    }

    /**
     * Fields are compared in the order modeId, path, sha256, and the first mismatch returns false.
     * Intrinsics.areEqual is null-safe, so two configs with null paths still count as equal.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ActiveOwnedConfig)) {
            return false;
        }
        ActiveOwnedConfig activeOwnedConfig = (ActiveOwnedConfig) obj;
        if (!Intrinsics.areEqual(this.modeId, activeOwnedConfig.modeId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.path, activeOwnedConfig.path)) {
            return false;
        }
        return Intrinsics.areEqual(this.sha256, activeOwnedConfig.sha256);
    }

    public final int hashCode() {
        // All three fields that equals compares also feed the hash, so equal configs get equal
        // hash codes.
        return this.sha256.hashCode() + HashHelper.combineNullable(this.path, this.modeId.hashCode() * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("ActiveOwnedConfig(modeId=");
        sb.append(this.modeId);
        sb.append(", path=");
        sb.append(this.path);
        sb.append(", sha256=");
        return HashHelper.joinParts(sb, this.sha256, ")");
    }
}
