/*
 * Immutable snapshot of a tile with three flags: on, changing and nextEnabled. equals, hashCode
 * and toString all cover the three flags, so two snapshots are interchangeable exactly when every
 * flag matches.
 */
package app.service;

import app.bridge.HashHelper;

public final class BarkTileState {
    public final boolean on;
    public final boolean changing;
    public final boolean nextEnabled;

    public BarkTileState(boolean on, boolean changing, boolean nextEnabled) {
        this.on = on;
        this.changing = changing;
        this.nextEnabled = nextEnabled;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BarkTileState)) {
            return false;
        }
        BarkTileState barkTileState = (BarkTileState) obj;
        if (this.on != barkTileState.on) {
            return false;
        }
        if (this.changing != barkTileState.changing) {
            return false;
        }
        return this.nextEnabled == barkTileState.nextEnabled;
    }

    public final int hashCode() {
        // on's hash times 31 goes through HashHelper.combineBoolean together with changing, and
        // nextEnabled's hash is added last, so all three flags that equals checks reach the
        // result.
        return Boolean.hashCode(this.nextEnabled) + HashHelper.combineBoolean(Boolean.hashCode(this.on) * 31, 31, this.changing);
    }

    public final String toString() {
        return "BarkTileState(on=" + this.on + ", changing=" + this.changing + ", nextEnabled=" + this.nextEnabled + ")";
    }
}
