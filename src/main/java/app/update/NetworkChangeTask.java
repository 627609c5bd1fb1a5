package app.update;

import android.net.Network;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Kind 0 drops a lost network from NetworkRegistry and refreshes it; any other kind reports the
 * network to BarkNativeNetworkMonitor.
 */
public final class NetworkChangeTask implements Runnable {
    public final Network network;
    public final int kind;

    public NetworkChangeTask(Network network, int kind) {
        this.kind = kind;
        this.network = network;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                NetworkRegistry.networks.remove(this.network);
                NetworkRegistry.refresh();
                return;
            default:
                Network network = this.network;
                ScheduledExecutorService executor = BarkNativeNetworkMonitor.executor;
                NetworkState state = BarkNativeNetworkMonitor.state;
                // With no state yet the key is null instead of throwing.
                BarkNativeNetworkMonitor.handleNetwork(g4.i.a(state != null ? state.snapshot.key : null, network));
                return;
        }
    }
}
