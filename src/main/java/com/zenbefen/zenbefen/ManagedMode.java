/*
 * Value holder that ties a mode to its owner, its chosen transport and a string-keyed map of
 * transport variants, with equality and hashing over all four fields.
 */
package com.zenbefen.zenbefen;

import app.bridge.HashHelper;

import java.util.LinkedHashMap;

public final class ManagedMode {
    public final String owner;
    public final BarkModeStore.Mode mode;
    public final String transport;
    /**
     * LinkedHashMap keeps insertion order, which toString shows. Map equality ignores order.
     */
    public final LinkedHashMap<String, TransportVariant> variants;

    public ManagedMode(String owner, BarkModeStore.Mode mode, String transport, LinkedHashMap<String, TransportVariant> variants) {
        this.owner = owner;
        this.mode = mode;
        this.transport = transport;
        this.variants = variants;
    }

    @Override
    public final boolean equals(Object other) {
        // No field is checked for null, so a null owner, mode, transport or variants throws here.
        if (this == other) {
            return true;
        }
        if (!(other instanceof ManagedMode)) {
            return false;
        }
        ManagedMode other2 = (ManagedMode) other;
        if (!this.owner.equals(other2.owner)) {
            return false;
        }
        if (!this.mode.equals(other2.mode)) {
            return false;
        }
        if (!this.transport.equals(other2.transport)) {
            return false;
        }
        if (!this.variants.equals(other2.variants)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int i = this.owner.hashCode() * 31;
        // Folds the fields in the order owner, mode, transport, variants with multiplier 31;
        // transport goes through HashHelper.combineNullable.
        return this.variants.hashCode() + HashHelper.combineNullable(this.transport, (this.mode.hashCode() + i) * 31, 31);
    }

    @Override
    public final String toString() {
        return "ManagedMode(owner=" + this.owner + ", mode=" + this.mode + ", transport=" + this.transport + ", variants=" + this.variants + ")";
    }
}
