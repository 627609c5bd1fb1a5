package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class SnapshotHolder {
    public ServiceConfig snapshot;

    /**
     * True only for a non-null revision equal to the snapshot's and a matching enabled flag.
     * snapshot must already be set whenever str is non-null.
     */
    public final boolean matches(String str, boolean contained) {
        return str != null && Intrinsics.areEqual(this.snapshot.revision, str) && this.snapshot.desiredEnabled == contained;
    }
}
