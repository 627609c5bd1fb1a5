package app.update;

import kotlin.jvm.internal.Intrinsics;

public final class SnapshotHolder {
    public ServiceConfig snapshot;

    /**
     * True only for a non-null revision equal to the snapshot's and a matching enabled flag.
     * snapshot must already be set whenever revision is non-null.
     */
    public final boolean matches(String revision, boolean desiredEnabled) {
        return revision != null && Intrinsics.areEqual(this.snapshot.revision, revision) && this.snapshot.desiredEnabled == desiredEnabled;
    }
}
