/*
 * Tracks one presence visit from repeated observations. updateVisit records whether an address was
 * seen and whether the router was ready at a given time; it starts a visit with a random UUID and
 * ends it after 60 time units away. isActive decides whether the visit counts, and claim lets a
 * caller set the visit's disposition once, while the visit is active and its status is still
 * "ready". Times are compared as plain numbers in whatever units the caller passes, and while
 * enabled is false updateVisit changes nothing.
 */
package app.update;

import java.util.UUID;

import kotlin.jvm.internal.Intrinsics;

public final class HomeVisitState {
    public boolean enabled;
    public String currentVisit;
    public long firstSeen;
    public long lastSeen;
    public Long awaySince;
    public boolean present;
    public boolean routerReady;
    public String status;

    // bit 0 of the argument turns tracking on
    public HomeVisitState(int mask) {
        // All other fields start empty with status "ready". For example, mask 3 enables tracking
        // because bit 0 is set.
        this((mask & 1) != 0, null, 0L, 0L, null, false, false, "ready");
    }

    public boolean claim(long now, String id, String disposition) {
        Intrinsics.checkNotNullParameter(id, "id");
        // A stale id, an inactive visit or an already claimed status returns false. So only the
        // first claim per visit succeeds, until a new visit resets the status.
        if (!Intrinsics.areEqual(this.currentVisit, id) || !isActive(now) || !Intrinsics.areEqual(this.status, "ready")) {
            return false;
        }
        this.status = disposition;
        return true;
    }

    public boolean isActive(long now) {
        // Example with firstSeen 100 and lastSeen 130: now 125 fails because it is before
        // lastSeen, now 130 passes, and now 170 fails because the gap must stay under 40.
        if (!(this.enabled) || !(this.present) || !(this.routerReady) || (this.currentVisit == null) || now < this.firstSeen + 20 || !(now >= this.lastSeen && now - this.lastSeen < 40)) {
            return false;
        }
        return true;
    }

    public void updateVisit(boolean addressPresent, boolean ready, long now, boolean reset) {
        if (!(this.enabled)) {
            return;
        }
        if (addressPresent) {
            Long away = this.awaySince;
            if (away != null) {
                // An absence of 60 or more drops the visit so that a new id is made below.
                // Example: with awaySince 100 the visit is kept at now 150, but a new one starts
                // at 160.
                if (now - away >= 60) {
                    this.currentVisit = null;
                }
            }
            if (this.currentVisit == null) {
                this.currentVisit = UUID.randomUUID().toString();
                this.firstSeen = now;
                this.status = "ready";
            }
            this.present = true;
            this.routerReady = ready;
            this.lastSeen = now;
            this.awaySince = null;
        } else {
            this.present = false;
            this.routerReady = false;
            // Only the first absent call sets awaySince, so the 60-unit timer runs from the start
            // of the absence.
            if (this.awaySince == null) {
                this.awaySince = Long.valueOf(now);
            }
            if (!reset) {
                Long away = this.awaySince;
                // awaySince is non-null here after the step above. Passing reset as true skips
                // this wait and ends the visit immediately.
                if (now - (away != null ? away : now) < 60) {
                    return;
                }
            }
            this.currentVisit = null;
            this.status = "ready";
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof HomeVisitState)) {
            return false;
        }
        HomeVisitState that = (HomeVisitState) other;
        if (this.enabled != that.enabled) {
            return false;
        }
        if (!Intrinsics.areEqual(this.currentVisit, that.currentVisit)) {
            return false;
        }
        if (this.firstSeen != that.firstSeen) {
            return false;
        }
        if (this.lastSeen != that.lastSeen) {
            return false;
        }
        if (!Intrinsics.areEqual(this.awaySince, that.awaySince)) {
            return false;
        }
        if (this.present != that.present) {
            return false;
        }
        if (this.routerReady != that.routerReady) {
            return false;
        }
        if (!Intrinsics.areEqual(this.status, that.status)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines all eight fields with the usual multiply-by-31 scheme, counting a null visit or
        // awaySince as 0. status is dereferenced directly, relying on the constructor's non-null
        // check.
        int hash = Boolean.hashCode(this.enabled);
        int i = hash * 31;
        String text = this.currentVisit;
        if (text == null) {
            hash = 0;
        } else {
            hash = text.hashCode();
        }
        int n = (i + hash) * 31;
        n = (n + Long.hashCode(this.firstSeen)) * 31;
        n = (n + Long.hashCode(this.lastSeen)) * 31;
        Long away = this.awaySince;
        if (away != null) {
            n = n + away.hashCode();
        }
        int n2 = n * 31;
        n2 = n2 + Boolean.hashCode(this.present);
        n2 = n2 * 31;
        n2 = n2 + Boolean.hashCode(this.routerReady);
        return n2 * 31 + this.status.hashCode();
    }

    @Override
    public String toString() {
        return "BarkHomeVisit(enabled=" + this.enabled + ", visit=" + this.currentVisit + ", firstSeen=" + this.firstSeen + ", lastSeen=" + this.lastSeen + ", awaySince=" + this.awaySince + ", present=" + this.present + ", routerReady=" + this.routerReady + ", disposition=" + this.status + ")";
    }

    public HomeVisitState(boolean enabled, String visit, long firstSeen, long lastSeen, Long awaySince, boolean present, boolean routerReady, String disposition) {
        Intrinsics.checkNotNullParameter(disposition, "disposition");
        this.enabled = enabled;
        this.currentVisit = visit;
        this.firstSeen = firstSeen;
        this.lastSeen = lastSeen;
        this.awaySince = awaySince;
        this.present = present;
        this.routerReady = routerReady;
        this.status = disposition;
    }

}
