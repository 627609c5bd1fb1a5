/*
 * Sets MobilityMonitor.active to the given flag and, when enabling, asks the monitor to load its
 * state.
 */
package app.update;

import kotlin.ResultKt;

public final class DeferredNotifyTask implements Runnable {
    public final boolean enabled;

    public DeferredNotifyTask(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        MobilityMonitor.active = this.enabled;
        if (this.enabled) {
            MobilityMonitor monitor = MobilityMonitor.INSTANCE;
            try {
                monitor.loadState(true);
            } catch (Throwable error) {
                // A failure from loadState is caught here and does not leave run.
                ResultKt.createFailure(error);
            }
        }
    }
}
