/*
 * Value object holding a label, an optional description and an integer state, compared and hashed
 * by all three fields.
 */
package app.service;

import app.bridge.HashHelper;

import kotlin.jvm.internal.Intrinsics;

public final class ViewItem {
    public final String label;
    public final String description;
    public final int state;

    /**
     * Only label is checked for null; description may be null.
     */
    public ViewItem(String label, int state, String description) {
        Intrinsics.checkNotNullParameter(label, "label");
        this.label=label;
        this.description = description;
        this.state = state;
    }

    @Override
    public String toString() {
        return "View(label=" + this.label + ", description=" + this.description + ", state=" + this.state + ")";
    }

    @Override
    public int hashCode() {
        // The label's hash times 31 is combined with the nullable description by
        // HashHelper.combineNullable, and then the state's hash is added. Equal items give equal
        // hashes because equals compares the same three fields.
        int hashCode = this.label.hashCode() * 31;
        return Integer.hashCode(this.state) + HashHelper.combineNullable(this.description, hashCode, 31);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ViewItem)) {
            return false;
        }
        ViewItem viewItem = (ViewItem) obj;
        if (!Intrinsics.areEqual(this.label,viewItem.label) || !Intrinsics.areEqual(this.description,viewItem.description) || this.state != viewItem.state) {
            return false;
        }
        return true;
    }
}
