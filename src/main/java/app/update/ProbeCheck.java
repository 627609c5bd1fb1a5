/*
 * Holds one check's counts and its optional latency as an immutable value, with field-by-field
 * equality, a hash consistent with that equality, and a readable string form.
 */
package app.update;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.Nullable;

/**
 * Result of one check: attempts, successes, and a latency in milliseconds that may be null.
 */
public final class ProbeCheck {

    public final int attempts;
    public final int successes;
    /**
     * Boxed so that a check without a measured latency can carry null.
     */
    public final Integer latencyMillis;

    public ProbeCheck(int attempts, int successes, Integer latencyMillis) {

        this.attempts = attempts;
        this.successes = successes;
        this.latencyMillis = latencyMillis;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {

        if (this == obj) {
            return true;
        }

        // instanceof is false for null, so equals(null) returns false here.
        if (!(obj instanceof ProbeCheck)) {
            return false;
        }

        final ProbeCheck other = (ProbeCheck) obj;

        if (this.attempts != other.attempts) {
            return false;
        }

        if (this.successes != other.successes) {
            return false;
        }

        // A null latency equals only another null.
        if (!Intrinsics.areEqual(this.latencyMillis, other.latencyMillis)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {

        final int prime = 31;

        // Example: ProbeCheck(3, 2, null) hashes to (3*31 + 2)*31 + 0 = 2945.
        int hash = Integer.hashCode(this.attempts) * prime;

        hash = (hash + Integer.hashCode(this.successes)) * prime;

        // A null latency adds 0, which keeps the hash consistent with equals treating two null
        // latencies as equal.
        hash = hash + (this.latencyMillis == null ? 0 : this.latencyMillis.hashCode());

        return hash;
    }

    @Override
    public final String toString() {

        // Prints the class name as Check, and prints a null latency as the word null.
        return "Check(attempts=" + this.attempts + ", successes=" + this.successes
                + ", latencyMillis=" + this.latencyMillis + ")";
    }
}
