package app.update;

import android.net.Network;


import kotlin.jvm.internal.Intrinsics;

import platform.TransportQuality;

/**
 * Kind 0 drops a lost network from NetworkRegistry and refreshes it; any other kind reports the
 * network to the native network monitor (TransportQuality).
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
                NetworkState state = TransportQuality.networkState;
                // With no state yet the key is null instead of throwing.
                TransportQuality.handleNetwork(Intrinsics.areEqual(state != null ? state.snapshot.key : null, this.network));
                return;
        }
    }
}
