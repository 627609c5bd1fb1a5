/*
 * Pairs a required intent string with a tun ParcelFileDescriptor as a value object. Equality,
 * hashing and printing use both fields.
 */
package app.service;

import kotlin.jvm.internal.Intrinsics;

import android.os.ParcelFileDescriptor;

public final class TransportProbeSession {
    public final String intent;
    public final ParcelFileDescriptor tunIdentity;

    public TransportProbeSession(String intent, ParcelFileDescriptor tunIdentity) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        this.intent = intent;
        this.tunIdentity = tunIdentity;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransportProbeSession)) {
            return false;
        }
        TransportProbeSession transportProbeSession = (TransportProbeSession) obj;
        if (!Intrinsics.areEqual(this.intent, transportProbeSession.intent)) {
            return false;
        }
        return Intrinsics.areEqual(this.tunIdentity, transportProbeSession.tunIdentity);
    }

    public final int hashCode() {
        // Multiplies intent's hash by 31 and adds tunIdentity's hash. These are the same two
        // fields equals compares, so equal sessions hash alike.
        return this.tunIdentity.hashCode() + (this.intent.hashCode() * 31);
    }

    public final String toString() {
        return "TransportProbeSession(intent=" + this.intent + ", tunIdentity=" + this.tunIdentity + ")";
    }
}
