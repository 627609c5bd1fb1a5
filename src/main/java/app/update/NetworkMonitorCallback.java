package app.update;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.bridge.TaskDispatcher;

/**
 * One callback type serving three listeners chosen by kind: 0 feeds NetworkRegistry, 1
 * MobilityMonitor, 2 BarkNativeNetworkMonitor. Each event is handed to that owner's executor, so
 * no state is changed on the connectivity callback thread.
 */
public final class NetworkMonitorCallback extends ConnectivityManager.NetworkCallback {
    public final int kind;

    public NetworkMonitorCallback(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public void onAvailable(Network network) {
        // Kind 0 ignores availability; it falls to the base method, which does nothing.
        switch (this.kind) {
            case 1: {
                g4.i.e(network, "network");
                MobilityMonitor.executor.execute(new NetworkEventTask(10));
                break;
            }
            case 2: {
                g4.i.e(network, "network");
                BarkNativeNetworkMonitor.executor.execute(new NetworkEventTask(17));
                break;
            }
            default:
                super.onAvailable(network);
                break;
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        // Any kind other than 0 or 1 is treated as the native monitor here and in onLost.
        switch (this.kind) {
            case 0:
                g4.i.e(network, "network");
                g4.i.e(capabilities, "capabilities");
                NetworkRegistry.handler.execute(new TaskDispatcher(network, 22, capabilities));
                break;
            case 1:
                g4.i.e(network, "network");
                g4.i.e(capabilities, "capabilities");
                MobilityMonitor.executor.execute(new NetworkEventTask(11));
                break;
            default:
                g4.i.e(network, "network");
                g4.i.e(capabilities, "caps");
                BarkNativeNetworkMonitor.executor.execute(new NetworkEventTask(16));
                break;
        }
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        // Only kind 2 reacts to link changes, passing the network and properties along.
        switch (this.kind) {
            case 2: {
                g4.i.e(network, "network");
                g4.i.e(properties, "properties");
                BarkNativeNetworkMonitor.executor.execute(new TaskDispatcher(network, 27, properties));
                break;
            }
            default:
                super.onLinkPropertiesChanged(network, properties);
                break;
        }
    }

    @Override
    public final void onLost(Network network) {
        // Kind 0 and the default hand over the Network itself through NetworkChangeTask; kind 1
        // sends only an event code.
        switch (this.kind) {
            case 0:
                g4.i.e(network, "network");
                NetworkRegistry.handler.execute(new NetworkChangeTask(network, 0));
                break;
            case 1:
                g4.i.e(network, "network");
                MobilityMonitor.executor.execute(new NetworkEventTask(12));
                break;
            default:
                g4.i.e(network, "network");
                BarkNativeNetworkMonitor.executor.execute(new NetworkChangeTask(network, 1));
                break;
        }
    }

}
