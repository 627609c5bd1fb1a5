/*
 * Immutable value describing a runtime mode by its mode id, an optional transport and a
 * fingerprint, with data-class style equality, hashing and text form. The constructor rejects a
 * null modeId or fingerprint through Intrinsics checks, while transport may be null. equals,
 * hashCode and toString all use the three fields in the same order.
 */
package app.update;

import app.bridge.HashHelper;

import kotlin.jvm.internal.Intrinsics;

public final class RuntimeMode {
    public final String fingerprint;
    public final String modeId;
    public final String transport;

    public RuntimeMode(String modeId, String transport, String fingerprint) {
        Intrinsics.checkNotNullParameter(modeId, "modeId");
        Intrinsics.checkNotNullParameter(fingerprint, "fingerprint");
        this.modeId = modeId;
        this.transport = transport;
        this.fingerprint = fingerprint;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeMode)) {
            return false;
        }
        RuntimeMode runtimeMode = (RuntimeMode) obj;
        // All three fields must match; Intrinsics.areEqual treats two null transports as equal.
        if (!Intrinsics.areEqual(modeId, runtimeMode.modeId) || !Intrinsics.areEqual(transport, runtimeMode.transport) || !Intrinsics.areEqual(fingerprint, runtimeMode.fingerprint)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // modeId and fingerprint are dereferenced directly, so both must be non-null when hashed;
        // transport is handed to HashHelper.combineNullable instead.
        return this.fingerprint.hashCode() + HashHelper.combineNullable(transport, (modeId.hashCode() * 31) + 0, 31);
    }

    public String toString() {
        // The text form is prefixed Runtime( rather than the class name, followed by modeId,
        // transport and fingerprint.
        StringBuilder stringBuilder = new StringBuilder("Runtime(modeId=");
        stringBuilder.append(modeId);
        stringBuilder.append(", transport=");
        stringBuilder.append(transport);
        stringBuilder.append(", fingerprint=");
        return HashHelper.joinParts(stringBuilder, fingerprint, ")");
    }
}
