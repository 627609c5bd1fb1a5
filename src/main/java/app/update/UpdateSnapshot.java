/*
 * Immutable record of one update's state as UpdateManager stores and reports it. The ten-argument
 * constructor replaces each masked argument with its default before the main constructor runs.
 * copyWithMask builds a changed copy that keeps masked fields from a source. toJson gives the
 * stored form without the task id, and equals and hashCode cover all nine fields.
 */
package app.update;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateSnapshot {
    /**
     * Not written by toJson; saveSnapshot adds it under "id".
     */
    public final String taskId;
    public final String error;
    public final String failureCode;
    public final String stage;
    public final Integer attempt;
    public final BarkUpdateRelease release;
    public final BarkUpdateRelease replacement;
    /**
     * One of "none", "downloading", "ready", "failed", "cancelled" or "withdrawn" when read by
     * loadSnapshot; the constructor only rejects null.
     */
    public final String state;
    /**
     * Checked to lie between 0 and 1 when loaded; a "ready" state is saved with 1.0.
     */
    public final double progress;

    /**
     * Fields are assigned in parameter order: state, progress, release, taskId, error, replacement,
     * stage, attempt, failureCode.
     */
    public UpdateSnapshot(String state, double progress, BarkUpdateRelease release, String taskId, String error, BarkUpdateRelease replacement, String stage, Integer attempt, String failureCode) {
        Intrinsics.checkNotNullParameter(state, "state");
        this.state = state;
        this.progress = progress;
        this.release = release;
        this.taskId = taskId;
        this.error = error;
        this.replacement = replacement;
        this.stage = stage;
        this.attempt = attempt;
        this.failureCode = failureCode;
    }

    /**
     * Each set bit replaces its argument: 1 makes state "none", 2 makes progress 0, and 4 release,
     * 8 taskId, 16 error, 32 replacement, 64 stage, 128 attempt and 256 failureCode make that
     * field null. Mask 496 = 16+32+64+128+256 thus keeps only state, progress, release and taskId.
     * With bit 1 set, a null state argument is allowed.
     */
    public UpdateSnapshot(String state, double progress, BarkUpdateRelease release, String taskId, String error, BarkUpdateRelease replacement, String stage, Integer attempt, String failureCode, int mask) {
        this((mask & 1) != 0 ? "none" : state, (mask & 2) != 0 ? 0.0d : progress, (mask & 4) != 0 ? null : release, (mask & 8) != 0 ? null : taskId, (mask & 16) != 0 ? null : error, (mask & 32) != 0 ? null : replacement, (mask & 64) != 0 ? null : stage, (mask & 128) != 0 ? null : attempt, (mask & 256) != 0 ? null : failureCode);
    }

    /**
     * Here a set bit keeps the source's value instead of the new argument, and only bits 1, 16,
     * 64, 128 and 256 are read. progress, release, taskId and replacement always come from source.
     * Without bit 1 the state argument must be non-null, or the check throws.
     */
    public static UpdateSnapshot copyWithMask(UpdateSnapshot source, String state, String newError, String newStage, Integer newAttempt, String newFailureCode, int mask) {
        if ((mask & 1) != 0) {
            state = source.state;
        }
        String error = (mask & 16) != 0 ? source.error : newError;
        String stage = (mask & 64) != 0 ? source.stage : newStage;
        Integer attempt = (mask & 128) != 0 ? source.attempt : newAttempt;
        String failureCode = (mask & 256) != 0 ? source.failureCode : newFailureCode;
        Intrinsics.checkNotNullParameter(state, "state");
        return new UpdateSnapshot(state, source.progress, source.release, source.taskId, error, source.replacement, stage, attempt, failureCode);
    }

    /**
     * The same snapshot with a new stage and attempt count (copyWithMask with mask 273), as the
     * download service writes each status change.
     */
    public final UpdateSnapshot copy(String stage, Integer attempt) {
        // 273 = 1+16+256 keeps state, error and failureCode from this snapshot, so only stage and
        // attempt change.
        return copyWithMask(this, null, null, stage, attempt, null, 273);
    }

    /**
     * Keys appear in the order state, progress, release, replacement, error, stage, attempt,
     * failureCode; null fields are left out, and releases are written through their own toMap.
     */
    public final Map toJson() {
        Map map = MapsKt.createMapBuilder();
        map.put("state", this.state);
        map.put("progress", Double.valueOf(this.progress));
        BarkUpdateRelease release = this.release;
        if (release != null) {
            map.put("release", release.toMap());
        }
        BarkUpdateRelease replacement = this.replacement;
        if (replacement != null) {
            map.put("replacement", replacement.toMap());
        }
        String error = this.error;
        if (error != null) {
            map.put("error", error);
        }
        String stage = this.stage;
        if (stage != null) {
            map.put("stage", stage);
        }
        Integer attempt = this.attempt;
        if (attempt != null) {
            map.put("attempt", Integer.valueOf(attempt.intValue()));
        }
        String failureCode = this.failureCode;
        if (failureCode != null) {
            map.put("failureCode", failureCode);
        }
        return MapsKt.build(map);
    }

    /**
     * progress is compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, which
     * Double.hashCode below agrees with.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateSnapshot)) {
            return false;
        }
        UpdateSnapshot other = (UpdateSnapshot) obj;
        return Intrinsics.areEqual(this.state, other.state) && Double.compare(this.progress, other.progress) == 0 && Intrinsics.areEqual(this.release, other.release) && Intrinsics.areEqual(this.taskId, other.taskId) && Intrinsics.areEqual(this.error, other.error) && Intrinsics.areEqual(this.replacement, other.replacement) && Intrinsics.areEqual(this.stage, other.stage) && Intrinsics.areEqual(this.attempt, other.attempt) && Intrinsics.areEqual(this.failureCode, other.failureCode);
    }

    public final int hashCode() {
        // Each field, in constructor order, is folded in with a multiplier of 31, a null counting
        // as 0.
        int hash = (Double.hashCode(this.progress) + this.state.hashCode() * 31) * 31;
        BarkUpdateRelease release = this.release;
        int hash1 = (hash + (release == null ? 0 : release.hashCode())) * 31;
        String taskId = this.taskId;
        int hash2 = (hash1 + (taskId == null ? 0 : taskId.hashCode())) * 31;
        String error = this.error;
        int hash3 = (hash2 + (error == null ? 0 : error.hashCode())) * 31;
        BarkUpdateRelease replacement = this.replacement;
        int hash4 = (hash3 + (replacement == null ? 0 : replacement.hashCode())) * 31;
        String stage = this.stage;
        int hash5 = (hash4 + (stage == null ? 0 : stage.hashCode())) * 31;
        Integer attempt = this.attempt;
        int hash6 = (hash5 + (attempt == null ? 0 : attempt.hashCode())) * 31;
        String failureCode = this.failureCode;
        return hash6 + (failureCode != null ? failureCode.hashCode() : 0);
    }

    public final String toString() {
        return "Snapshot(state=" + this.state + ", progress=" + this.progress + ", release=" + this.release + ", id=" + this.taskId + ", error=" + this.error + ", replacement=" + this.replacement + ", stage=" + this.stage + ", attempt=" + this.attempt + ", failureCode=" + this.failureCode + ")";
    }
}
