/*
 * Bundles a mode with its config text, its variants map and an optional managed JSON object into
 * an immutable value. Equality and hashing cover all four fields.
 */
package com.zenbefen.zenbefen;

import app.bridge.HashHelper;

import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class PreparedMode {

    public final BarkModeStore.Mode mode;

    public final String config;

    /**
     * Declared as Object, although the constructor accepts only a Map, so equals and hashCode go
     * to the map's own implementations.
     */
    public final Object variants;

    /**
     * May be null, and equals, hashCode and toString all accept that.
     */
    public final JSONObject managed;

    public PreparedMode(BarkModeStore.Mode mode, String config, Map variants, JSONObject managed) {
        this.mode = mode;
        this.config = config;
        this.variants = variants;
        this.managed = managed;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PreparedMode)) {
            return false;
        }
        PreparedMode preparedMode = (PreparedMode) obj;
        if (!this.mode.equals(preparedMode.mode)) {
            return false;
        }
        if (!this.config.equals(preparedMode.config)) {
            return false;
        }
        if (!this.variants.equals(preparedMode.variants)) {
            return false;
        }
        // Only managed goes through the null-safe Kotlin helper. mode, config and variants are
        // called directly, so they must be non-null.
        return Intrinsics.areEqual(this.managed, preparedMode.managed);
    }

    @Override
    public int hashCode() {
        // The mode's hash is multiplied by 31 before HashHelper combines it with config, and the
        // variants hash is added after that. A final multiply-by-31 step mixes in managed, which
        // counts as 0 when null.
        int hash = HashHelper.combineString(this.config, this.mode.hashCode() * 31, 31) + this.variants.hashCode();
        JSONObject managedJson = this.managed;
        return (hash * 31) + (managedJson == null ? 0 : managedJson.hashCode());
    }

    @Override
    public String toString() {
        BarkModeStore.Mode mode = this.mode;
        String config = this.config;
        return "PreparedMode(mode=" + mode + ", config=" + config + ", variants=" + this.variants + ", managed=" + this.managed + ")";
    }
}
