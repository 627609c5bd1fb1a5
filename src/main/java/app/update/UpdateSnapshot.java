package app.update;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Immutable update status that UpdateManager.saveSnapshot persists and loadSnapshot rebuilds. Only
 * state is required; every other field may be null.
 */
public final class UpdateSnapshot {
    public final String taskId;
    public final String error;
    public final String failureCode;
    public final String stage;
    public final Integer attempt;
    public final BarkUpdateRelease release;
    public final BarkUpdateRelease replacement;
    public final String state;
    public final double progress;

    /**
     * The first parameter is the state, despite its name. Fields are assigned in parameter order:
     * state, progress, release, taskId, error, replacement, stage, attempt, failureCode.
     */
    public UpdateSnapshot(String stage, double d, BarkUpdateRelease barkUpdateRelease, String str, String str2, BarkUpdateRelease barkUpdateRelease2, String str3, Integer num, String str4) {
        Intrinsics.checkNotNullParameter(stage, "state");
        this.state = stage;
        this.progress = d;
        this.release = barkUpdateRelease;
        this.taskId = str;
        this.error = str2;
        this.replacement = barkUpdateRelease2;
        this.stage = str3;
        this.attempt = num;
        this.failureCode = str4;
    }

    /**
     * Each mask bit swaps one argument for its default, in parameter order: bit 1 gives state
     * "none", bit 2 gives progress 0.0, and bits 4 through 256 give null. Mask 511 sets every bit
     * and yields the empty "none" snapshot; 496 keeps only state, progress, release and taskId.
     */
    public /* synthetic */ UpdateSnapshot(String str, double d, BarkUpdateRelease barkUpdateRelease, String str2, String str3, BarkUpdateRelease barkUpdateRelease2, String str4, Integer num, String str5, int i) {
        this((i & 1) != 0 ? "none" : str, (i & 2) != 0 ? 0.0d : d, (i & 4) != 0 ? null : barkUpdateRelease, (i & 8) != 0 ? null : str2, (i & 16) != 0 ? null : str3, (i & 32) != 0 ? null : barkUpdateRelease2, (i & 64) != 0 ? null : str4, (i & 128) != 0 ? null : num, (i & 256) != 0 ? null : str5);
    }

    /**
     * Only bits 1, 16, 64, 128 and 256 are honoured; progress, release, taskId and replacement
     * always come from the source. With mask 238, state, error and failureCode come from the
     * arguments, while stage and attempt keep the source's values.
     */
    public static UpdateSnapshot copy$default(UpdateSnapshot updateSnapshot, String str, String str2, String str3, Integer num, String str4, int i) {
        if ((i & 1) != 0) {
            str = updateSnapshot.state;
        }
        String error = (i & 16) != 0 ? updateSnapshot.error : str2;
        String stage = (i & 64) != 0 ? updateSnapshot.stage : str3;
        Integer attempt = (i & 128) != 0 ? updateSnapshot.attempt : num;
        String failureCode = (i & 256) != 0 ? updateSnapshot.failureCode : str4;
        Intrinsics.checkNotNullParameter(str, "state");
        return new UpdateSnapshot(str, updateSnapshot.progress, updateSnapshot.release, updateSnapshot.taskId, error, updateSnapshot.replacement, stage, attempt, failureCode);
    }

    /**
     * The same snapshot with a new stage and attempt count (copy$default with mask 273), as the
     * download service writes each status change.
     */
    public final UpdateSnapshot copy(String stage, Integer attempt) {
        return copy$default(this, null, null, stage, attempt, null, 273);
    }

    /**
     * Null fields are left out of the map. taskId is never written here; saveSnapshot adds it
     * under "id".
     */
    public final Map toJson() {
        Map mapB = MapsKt.createMapBuilder();
        mapB.put("state", this.state);
        mapB.put("progress", Double.valueOf(this.progress));
        BarkUpdateRelease barkUpdateRelease = this.release;
        if (barkUpdateRelease != null) {
            mapB.put("release", barkUpdateRelease.toMap());
        }
        BarkUpdateRelease barkUpdateRelease2 = this.replacement;
        if (barkUpdateRelease2 != null) {
            mapB.put("replacement", barkUpdateRelease2.toMap());
        }
        String str = this.error;
        if (str != null) {
            mapB.put("error", str);
        }
        String str2 = this.stage;
        if (str2 != null) {
            mapB.put("stage", str2);
        }
        Integer num = this.attempt;
        if (num != null) {
            mapB.put("attempt", Integer.valueOf(num.intValue()));
        }
        String str3 = this.failureCode;
        if (str3 != null) {
            mapB.put("failureCode", str3);
        }
        return MapsKt.build(mapB);
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof UpdateSnapshot)) {
            return false;
        }
        UpdateSnapshot updateSnapshot = (UpdateSnapshot) obj;
        // Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, which
        // matches Double.hashCode.
        return Intrinsics.areEqual(this.state, updateSnapshot.state) && Double.compare(this.progress, updateSnapshot.progress) == 0 && Intrinsics.areEqual(this.release, updateSnapshot.release) && Intrinsics.areEqual(this.taskId, updateSnapshot.taskId) && Intrinsics.areEqual(this.error, updateSnapshot.error) && Intrinsics.areEqual(this.replacement, updateSnapshot.replacement) && Intrinsics.areEqual(this.stage, updateSnapshot.stage) && Intrinsics.areEqual(this.attempt, updateSnapshot.attempt) && Intrinsics.areEqual(this.failureCode, updateSnapshot.failureCode);
    }

    public final int hashCode() {
        int iM = (Double.hashCode(this.progress) + this.state.hashCode() * 31) * 31;
        BarkUpdateRelease barkUpdateRelease = this.release;
        int iHashCode = (iM + (barkUpdateRelease == null ? 0 : barkUpdateRelease.hashCode())) * 31;
        String str = this.taskId;
        int iHashCode2 = (iHashCode + (str == null ? 0 : str.hashCode())) * 31;
        String str2 = this.error;
        int iHashCode3 = (iHashCode2 + (str2 == null ? 0 : str2.hashCode())) * 31;
        BarkUpdateRelease barkUpdateRelease2 = this.replacement;
        int iHashCode4 = (iHashCode3 + (barkUpdateRelease2 == null ? 0 : barkUpdateRelease2.hashCode())) * 31;
        String str3 = this.stage;
        int iHashCode5 = (iHashCode4 + (str3 == null ? 0 : str3.hashCode())) * 31;
        Integer num = this.attempt;
        int iHashCode6 = (iHashCode5 + (num == null ? 0 : num.hashCode())) * 31;
        String str4 = this.failureCode;
        return iHashCode6 + (str4 != null ? str4.hashCode() : 0);
    }

    public final String toString() {
        // taskId is printed under the label "id".
        return "Snapshot(state=" + this.state + ", progress=" + this.progress + ", release=" + this.release + ", id=" + this.taskId + ", error=" + this.error + ", replacement=" + this.replacement + ", stage=" + this.stage + ", attempt=" + this.attempt + ", failureCode=" + this.failureCode + ")";
    }
}
