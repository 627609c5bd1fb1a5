/*
 * Value holder for one requested service start: the request, the deferred that receives its
 * outcome, and an intent revision, with equality over all three. StartReservedVpn and
 * VpnPermissionRequest carry it so they can check, through MainActivity.isStartCurrent, that the
 * start is still the one in progress.
 */
package app.update;

import app.bridge.HashHelper;

import kotlinx.coroutines.CompletableDeferred;

import kotlin.jvm.internal.Intrinsics;

public final class PendingServiceStart {
    public final String request;
    public final CompletableDeferred<Boolean> result;
    public final String intentRevision;

    public PendingServiceStart(final String request, final CompletableDeferred<Boolean> result, final String intentRevision) {
        this.request = request;
        this.result = result;
        this.intentRevision = intentRevision;
    }
    @Override public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof PendingServiceStart)) {
            return false;
        }
        final PendingServiceStart that = (PendingServiceStart) object;
        if (!Intrinsics.areEqual(this.request, that.request)) {
            return false;
        }
        // result is compared with its own equals; the other two fields use the null-tolerant
        // areEqual.
        if (!this.result.equals(that.result)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.intentRevision, that.intentRevision)) {
            return false;
        }
        return true;
    }
    @Override public int hashCode() {
        // Assumes all three fields are non-null. Example: field hashes 1, 2 and 3 give (1*31 +
        // 2)*31 + 3 = 1026.
        int hash = this.request.hashCode() * 31;
        hash = (hash + this.result.hashCode()) * 31;
        hash = hash + this.intentRevision.hashCode();
        return hash;
    }

    @Override public String toString() {
        return HashHelper.joinParts(new StringBuilder("PendingServiceStart(request=").append(this.request)
                .append(", result=").append(this.result).append(", intentRevision="), this.intentRevision, ")");
    }

}
