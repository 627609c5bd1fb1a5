/*
 * One ConnectivityManager callback class serves three listeners chosen by kind: 0 for
 * NetworkRegistry, 1 for MobilityMonitor and 2 for TransportQuality. Each handled event becomes a
 * task handed to that listener's executor or handler, so the callback thread only queues work. An
 * event that a kind does not handle goes to the NetworkCallback base method.
 */
package app.update;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.bridge.TaskDispatcher;

import kotlin.jvm.internal.Intrinsics;

import platform.TransportQuality;

public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;

    public NetworkMonitorCallback(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public void onAvailable(Network network) {
        // Kinds 1 and 2 only queue a fixed event code, so the network itself is not passed on.
        switch (this.kind) {
            case 1: {
                Intrinsics.checkNotNullParameter(network, "network");
                MobilityMonitor.executor.execute(new NetworkEventTask(10));
                break;
            }
            case 2: {
                Intrinsics.checkNotNullParameter(network, "network");
                TransportQuality.executor.execute(new NetworkEventTask(17));
                break;
            }
            default:
                super.onAvailable(network);
                break;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "capabilities");
                // Kind 0 passes both the network and its capabilities to the registry handler.
                NetworkRegistry.handler.execute(new TaskDispatcher(network, 22, capabilities));
                break;
            case 1:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "capabilities");
                MobilityMonitor.executor.execute(new NetworkEventTask(11));
                break;
            // Every kind other than 0 and 1 lands here, including values outside 0 to 2.
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(capabilities, "caps");
                TransportQuality.executor.execute(new NetworkEventTask(16));
                break;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        switch (this.kind) {
            case 2: {
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(properties, "properties");
                // Only kind 2 forwards link properties, and it sends them together with the
                // network.
                TransportQuality.executor.execute(new TaskDispatcher(network, 27, properties));
                break;
            }
            default:
                super.onLinkPropertiesChanged(network, properties);
                break;
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (this.kind) {
            case 0:
                Intrinsics.checkNotNullParameter(network, "network");
                // Kind 0 removes the network from NetworkRegistry and refreshes it. The default
                // case lets TransportQuality check whether the lost network is the one it is
                // tracking.
                NetworkRegistry.handler.execute(new NetworkChangeTask(network, 0));
                break;
            case 1:
                Intrinsics.checkNotNullParameter(network, "network");
                MobilityMonitor.executor.execute(new NetworkEventTask(12));
                break;
            default:
                Intrinsics.checkNotNullParameter(network, "network");
                TransportQuality.executor.execute(new NetworkChangeTask(network, 1));
                break;
        }
    }

}
