/*
 * Immutable result of one check round, holding its id, the time it was checked in milliseconds and
 * the map of checks, with equality and hashing over all three.
 */
package app.update;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.Nullable;

public final class Round {

    public final long roundId;
    public final long checkedAtMs;
    public final LinkedHashMap checks;

    public Round(long roundId, long checkedAtMs, LinkedHashMap checks) {

        this.roundId = roundId;
        this.checkedAtMs = checkedAtMs;
        this.checks = checks;
    }

    @Override
    public final boolean equals(@Nullable Object obj) {

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Round)) {
            return false;
        }

        final Round other = (Round) obj;

        if (this.roundId != other.roundId) {
            return false;
        }

        if (this.checkedAtMs != other.checkedAtMs) {
            return false;
        }

        // Map equality compares key-value pairs and ignores insertion order; checks must be
        // non-null on this side, since its equals is called directly.
        if (!this.checks.equals(other.checks)) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {

        final int prime = 31;

        // Same scheme as the other records here: roundId hash times 31, plus the checkedAtMs hash,
        // times 31, plus the map hash.
        int hash = Long.hashCode(this.roundId) * prime;

        hash = (hash + Long.hashCode(this.checkedAtMs)) * prime;

        hash = hash + this.checks.hashCode();

        return hash;
    }

    @Override
    public final String toString() {

        return "Round(id=" + this.roundId + ", checkedAtMs=" + this.checkedAtMs + ", checks="
                + this.checks + ")";
    }
}
