/*
 * Pairs a mode with a leaf string as a value type. Equality compares both fields null-safely, and
 * the hash is the mode's hash times 31 plus the leaf's hash.
 */
package com.zenbefen.zenbefen;

import kotlin.jvm.internal.Intrinsics;

public final class TransportVariant {

    public final BarkModeStore.Mode mode;

    public final String leaf;

    public TransportVariant(BarkModeStore.Mode mode, String leaf) {
        this.mode = mode;
        this.leaf = leaf;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TransportVariant)) {
            return false;
        }
        TransportVariant transportVariant = (TransportVariant) obj;
        return Intrinsics.areEqual(this.mode, transportVariant.mode) && Intrinsics.areEqual(this.leaf, transportVariant.leaf);
    }

    @Override
    public int hashCode() {
        // Both fields must be non-null here, even though equals tolerates nulls.
        return this.leaf.hashCode() + (this.mode.hashCode() * 31);
    }

    @Override
    public String toString() {
        return "TransportVariant(mode=" + this.mode + ", leaf=" + this.leaf + ")";
    }
}
