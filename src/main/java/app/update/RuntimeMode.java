package app.update;

import app.bridge.HashHelper;

/**
 * Value type over mode id, transport and fingerprint; equal instances hash alike, so it can serve
 * as a map key.
 */
public final class RuntimeMode {
    public final String fingerprint;
    public final String modeId;
    public final String transport;

    public RuntimeMode(String str, String str2, String str3) {
        g4.i.e(str, "modeId");
        g4.i.e(str3, "fingerprint");
        this.modeId = str;
        this.transport = str2;
        this.fingerprint = str3;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RuntimeMode)) {
            return false;
        }
        RuntimeMode runtimeMode = (RuntimeMode) obj;
        if (!g4.i.a(modeId, runtimeMode.modeId) || !g4.i.a(transport, runtimeMode.transport) || !g4.i.a(fingerprint, runtimeMode.fingerprint)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // modeId and fingerprint are dereferenced directly, so both must be non-null when hashed;
        // transport is handed to HashHelper.d instead.
        return this.fingerprint.hashCode() + HashHelper.d(transport, (modeId.hashCode() * 31) + 0, 31);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("Runtime(modeId=");
        stringBuilder.append(modeId);
        stringBuilder.append(", transport=");
        stringBuilder.append(transport);
        stringBuilder.append(", fingerprint=");
        return HashHelper.n(stringBuilder, fingerprint, ")");
    }
}
