/*
 * Models a per-app routing setting as a mode string plus a list of packages, with value equality
 * and a text form. The factory narrows any stored mode to "include", "exclude" or "off", and the
 * shared pattern defines the accepted shape of a package name.
 */
package app.update;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BarkAppRoutingPolicy {

    public final String mode;
    public final List packages;

    /**
     * Matches two or more dot-separated segments, each a letter followed by letters, digits or
     * underscores: "a.b1" matches, while "app" and "a..b" do not.
     */
    public static final Regex packageNamePattern;

    static {

        packageNamePattern = new Regex(
                "[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");
    }

    public BarkAppRoutingPolicy(@NotNull String mode, @NotNull List packages) {

        // Only mode is null-checked here; packages is stored as given, and hashCode later calls
        // its hashCode.
        Intrinsics.checkNotNullParameter(mode, "mode");

        this.mode = mode;
        this.packages = packages;
    }

    /**
     * The policy for a stored mode: "include" and "exclude" are kept, any other mode, a missing one
     * included, means no per-app routing ("off").
     */
    public static BarkAppRoutingPolicy from(@Nullable String mode, @NotNull List packages) {
        // The comparison is exact and case-sensitive, so "Include" falls to "off" just as null
        // does.
        boolean known = Intrinsics.areEqual(mode, "include") || Intrinsics.areEqual(mode, "exclude");
        return new BarkAppRoutingPolicy(known ? mode : "off", packages);
    }

    @Override
    public final boolean equals(@Nullable Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof BarkAppRoutingPolicy)) {
            return false;
        }

        final BarkAppRoutingPolicy other = (BarkAppRoutingPolicy) obj;

        if (!Intrinsics.areEqual(this.mode, other.mode)) {
            return false;
        }

        if (!Intrinsics.areEqual(this.packages, other.packages)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {

        final int prime = 31;

        // Example: the result is mode.hashCode() * 31 + packages.hashCode(), so two policies that
        // equals accepts give the same hash.
        int hash = this.mode.hashCode() * prime;

        hash = hash + this.packages.hashCode();

        return hash;
    }

    @Override
    public final String toString() {

        return "BarkAppRoutingPolicy(mode=" + this.mode + ", packages=" + this.packages + ")";
    }
}
