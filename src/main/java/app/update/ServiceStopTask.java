/*
 * A Runnable that stops the probe service's server; ids 0 and 1 stop it unconditionally, and any
 * other id checks first.
 */
package app.update;

import com.zenbefen.zenbefen.BarkTransportProbeService;

public final class ServiceStopTask implements Runnable {
    public final int taskId;
    public final BarkTransportProbeService service;

    public ServiceStopTask(BarkTransportProbeService service, int taskId) {
        this.taskId = taskId;
        this.service = service;
    }

    @Override
    public final void run() {
        BarkTransportProbeService service = this.service;
        switch (this.taskId) {
            case 0:
                service.stopServer();
                return;
            case 1:
                service.stopServer();
                return;
            default:
                // Stops only once the running probe has passed its deadline
                if (service.commandServer != null && System.nanoTime() >= service.deadlineNanos) {
                    service.stopServer();
                }
                return;
        }
    }
}
