/*
 * Value holding one probe result: the active target, the probe path, a shared invalid flag, the
 * check time in milliseconds and the map of checks. The constructor requires active and path to be
 * non-null. equals compares all five fields, and hashCode folds them in the same order.
 */
package app.update;

import app.bridge.HashHelper;

import java.util.LinkedHashMap;

import kotlin.jvm.internal.Intrinsics;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Snapshot {
    public final Active active;
    /**
     * AtomicBoolean does not override equals or hashCode, so two snapshots match only when they
     * share the same flag object, not merely the same flag value.
     */
    public final AtomicBoolean invalid;
    public final long checkedAtMs;
    /**
     * A LinkedHashMap keeps insertion order, so iteration and toString list the checks in the
     * order they were added.
     */
    public final LinkedHashMap checks;
    public final ProbePath path;

    public Snapshot(Active active, ProbePath path, AtomicBoolean invalid, long checkedAtMs, LinkedHashMap checks) {
        Intrinsics.checkNotNullParameter(active, "active");
        Intrinsics.checkNotNullParameter(path, "path");
        this.active = active;
        this.path = path;
        this.invalid = invalid;
        this.checkedAtMs = checkedAtMs;
        this.checks = checks;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Snapshot)) {
            return false;
        }
        Snapshot snapshot = (Snapshot) obj;
        if (!Intrinsics.areEqual(this.active, snapshot.active) || !Intrinsics.areEqual(this.path, snapshot.path) || !this.invalid.equals(snapshot.invalid) || this.checkedAtMs != snapshot.checkedAtMs || !this.checks.equals(snapshot.checks)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // The hash is ((active*31 + path)*31 + invalid)*31, folded with checkedAtMs by
        // HashHelper.combineLong, plus the checks' hash. invalid and checks are dereferenced, so a
        // null in either makes this throw.
        return this.checks.hashCode() + HashHelper.combineLong(this.checkedAtMs, (this.invalid.hashCode() + ((this.path.hashCode() + (this.active.hashCode() * 31)) * 31)) * 31, 31);
    }

    public String toString() {
        StringBuilder stringBuilder = new StringBuilder("Snapshot(active=");
        stringBuilder.append(this.active);
        stringBuilder.append(", path=");
        stringBuilder.append(this.path);
        stringBuilder.append(", invalid=");
        stringBuilder.append(this.invalid);
        stringBuilder.append(", checkedAtMs=");
        stringBuilder.append(this.checkedAtMs);
        stringBuilder.append(", checks=");
        stringBuilder.append(this.checks);
        stringBuilder.append(')');
        return stringBuilder.toString();
    }
}
