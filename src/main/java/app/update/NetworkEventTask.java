package app.update;

import platform.TransportQuality;

/**
 * A network event handed to its monitor's executor by NetworkMonitorCallback: kinds 10, 11 and 12
 * (available, capabilities, lost) make MobilityMonitor read its state again; 16 and 17
 * (capabilities, available) make the transport-quality monitor read the default network again.
 */
public final class NetworkEventTask implements Runnable {
    public final int kind;

    public NetworkEventTask(int kind) {
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
            case 11:
            case 12:
                MobilityMonitor.INSTANCE.loadState(false);
                return;
            case 16:
            case 17:
                TransportQuality.handleNetwork(false);
                return;
            default:
                throw new IllegalStateException("NetworkEventTask kind " + kind);
        }
    }
}
