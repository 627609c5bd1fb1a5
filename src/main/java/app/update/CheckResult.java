/*
 * Holds the outcome of one check, made of attempt and success counts, an optional latency and a
 * bar count. It gives field-by-field value equality, a matching hash and a readable text form.
 * DispatchFunction2 reads these fields to rank checks against each other.
 */
package app.update;

import app.bridge.HashHelper;
import kotlin.jvm.internal.Intrinsics;

public final class CheckResult {
    public final int attempts;
    public final int successes;
    /**
     * Null when there is no latency; equals treats two nulls as equal and null as different from
     * any number.
     */
    public final Integer latencyMs;
    public final int bars;

    public CheckResult(int attempts, int successes, Integer latencyMs, int bars) {
        this.attempts = attempts;
        this.successes = successes;
        this.latencyMs = latencyMs;
        this.bars = bars;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CheckResult)) {
            return false;
        }
        CheckResult checkResult = (CheckResult) other;
        if (this.attempts != checkResult.attempts || this.successes != checkResult.successes || !Intrinsics.areEqual(this.latencyMs, checkResult.latencyMs) || this.bars != checkResult.bars) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Combines the fields in declaration order with multiplier 31. A null latency adds 0, the
        // same as a latency of 0, so those two share a hash but are not equal.
        int hash = Integer.hashCode(this.attempts) * 31;
        int withSuccesses = HashHelper.combineInt(this.successes, hash, 31);
        Integer latency = this.latencyMs;
        int withLatency = (withSuccesses + (latency == null ? 0 : latency.hashCode())) * 31;
        return Integer.hashCode(this.bars) + withLatency;
    }

    @Override
    public final String toString() {
        // The text begins with Check rather than the class name, e.g. Check(attempts=4,
        // successes=3, latencyMs=null, bars=2).
        return "Check(attempts=" + this.attempts + ", successes=" + this.successes + ", latencyMs=" + this.latencyMs + ", bars=" + this.bars + ")";
    }
}
