/*
 * Links BarkMobilityService with the static MobilityMonitor state. Kind 0 registers the service as
 * started, loads the monitor state and then either requests a location update or stops the
 * service. Any other kind detaches the service and clears the location.
 */
package app.update;

import kotlin.ResultKt;

import com.zenbefen.zenbefen.BarkMobilityService;

public final class MobilityServiceTask implements Runnable {
    public final BarkMobilityService service;
    public final int kind;

    public MobilityServiceTask(BarkMobilityService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0: {
                MobilityMonitor.serviceStartRequested = false;
                BarkMobilityService srv = this.service;
                MobilityMonitor.barkService = srv;
                MobilityMonitor monitor = MobilityMonitor.INSTANCE;
                try {
                    monitor.loadState(false);
                } catch (Throwable t) {
                    // A failing loadState is swallowed so that the readiness check below still
                    // runs.
                    ResultKt.createFailure(t);
                }

                if (MobilityMonitor.isReady() && MobilityMonitor.hasLocationPermission()) {
                    MobilityMonitor.requestLocationUpdate();
                    return;
                } else {
                    this.service.stopSelf();
                    return;
                }
            }
            default: {
                // Only the currently registered service may detach, so a stale stop cannot clear a
                // newer service's state.
                if (MobilityMonitor.barkService != this.service) {
                    return;
                }
                MobilityMonitor.barkService = null;
                MobilityMonitor.clearLocation();
                return;
            }
        }
    }

}
