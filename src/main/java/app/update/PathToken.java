/*
 * Immutable record of a token issued for a probe path, holding the path identity, the issue time
 * in milliseconds and an address, with equality and hashing over all five fields.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.Nullable;

public final class PathToken {

    public final ProbePath path;
    public final String token;
    public final String pathIdentity;
    public final long issuedAtMs;
    public final String address;

    public PathToken(
            ProbePath path,
            String token,
            String pathIdentity,
            long issuedAtMs,
            String address
    ) {

        this.path = path;
        this.token = token;
        this.pathIdentity = pathIdentity;
        this.issuedAtMs = issuedAtMs;
        this.address = address;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof PathToken)) {
            return false;
        }

        final PathToken other = (PathToken) obj;

        // Fields are compared in declaration order, issuedAtMs by value and the rest through
        // areEqual, which accepts nulls on both sides.
        if (!Intrinsics.areEqual(this.path, other.path)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.token, other.token)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.pathIdentity, other.pathIdentity)) {
            return false;
        }

        if (this.issuedAtMs != other.issuedAtMs) {
            return false;
        }

        if (!Intrinsics.areEqual(this.address, other.address)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {

        final int prime = 31;

        // Each step multiplies the running hash by 31 before adding the next field, in the order
        // path, token, pathIdentity, issuedAtMs, address; the four object fields must be non-null
        // here.
        int hash = this.path.hashCode() * prime;

        hash = (hash + this.token.hashCode()) * prime;

        hash = (hash + this.pathIdentity.hashCode()) * prime;

        // Long.hashCode folds the high and low 32 bits of the timestamp into one int.
        hash = (hash + Long.hashCode(this.issuedAtMs)) * prime;

        hash = hash + this.address.hashCode();

        return hash;
    }

    @Override
    public final String toString() {

        // The timestamp appears under the label "issued" rather than its field name.
        return "PathToken(path=" + this.path + ", token=" + this.token + ", pathIdentity="
                + this.pathIdentity + ", issued=" + this.issuedAtMs + ", address=" + this.address
                + ")";
    }
}
