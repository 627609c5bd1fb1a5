/*
 * Every method locks the holder, so the checks and the stop transition are atomic with respect to
 * one another. isActive and isActiveGeneration count STARTING and RUNNING as active and treat any
 * closed holder as inactive.
 */
package app.service;

/*
 Synchronized lifecycle state of a service instance. The generation counter is
 bumped on every stop so that callbacks carrying an older generation are ignored.
*/
public final class ServiceStateHolder {
    public ServiceState state;
    public boolean closed;
    public boolean pendingRestart;
    public long generation;

    public synchronized boolean isActive() {
        return !this.closed && (this.state == ServiceState.STARTING || this.state == ServiceState.RUNNING);
    }

    public synchronized boolean isRunning() {
        return !this.closed && this.state == ServiceState.RUNNING;
    }

    public synchronized boolean isActiveGeneration(long expected) {
        return !this.closed && expected == this.generation && (this.state == ServiceState.STARTING || this.state == ServiceState.RUNNING);
    }

    /**
     * Example: stop(true, true) on a RUNNING holder sets closed, clears pendingRestart, bumps
     * generation and returns true. A repeated call returns false but still applies the closed and
     * pendingRestart updates made above the state check.
     */
    public synchronized boolean stop(boolean destroying, boolean restart) {
        if (destroying) {
            this.closed = true;
        }
        if (!restart || destroying) {
            this.pendingRestart = false;
        }
        ServiceState state = this.state;
        if (state == ServiceState.STOPPING || state == ServiceState.DESTROYED) {
            return false;
        }
        this.pendingRestart = restart && !this.closed;
        this.generation++;
        this.state = ServiceState.STOPPING;
        return true;
    }
}
