package app.service;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.camera.ActionDispatcher;

import com.zenbefen.core.libbox.InterfaceUpdateListener;
import com.zenbefen.zenbefen.Application;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * The core's default-interface monitor. While the core listens, a hook on NetworkRequests (the
 * underlying-network monitor) sends each change of the underlying network through
 * ActionDispatcher kind 16 into NetworkTracker, which calls onNetworkChanged.
 */
public final class InterfaceMonitorHolder {
    public static final InterfaceMonitorHolder monitor = new InterfaceMonitorHolder();

    private InterfaceUpdateListener listener;

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) Application.connectivityManager.getValue();
    }

    /** One listener at a time; null stops following the network. */
    public synchronized void setListener(InterfaceUpdateListener listener) {
        this.listener = listener;
        if (listener != null) {
            NetworkRequests.events.tryEmit(new AddHook(this, new ActionDispatcher(16)));
            // The hook only runs on the next change, so the current network is reported now.
            new ActionDispatcher(16).invoke(NetworkRequests.getNetwork());
        } else {
            NetworkRequests.events.tryEmit(new RemoveHook(this));
        }
    }

    /** Reports the network's interface to the listener; a null network reports none. */
    public void onNetworkChanged(Network network) {
        InterfaceUpdateListener target;
        synchronized (this) {
            target = listener;
        }
        if (target == null) {
            return;
        }
        if (network == null) {
            target.updateDefaultInterface("", -1, false, false);
            return;
        }
        reportInterface(connectivity(), network, target);
    }

    /** Reports a network's interface (name, index, metered) to the listener; no name reports nothing. */
    public static void reportInterface(ConnectivityManager connectivityManager, Network network, InterfaceUpdateListener target) {
        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
        String name = linkProperties != null ? linkProperties.getInterfaceName() : null;
        if (name == null || name.isEmpty()) {
            return;
        }
        int index = -1;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(name);
            if (networkInterface != null) {
                index = networkInterface.getIndex();
            }
        } catch (SocketException ignored) {
        }
        NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
        boolean expensive = capabilities != null
            && !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        target.updateDefaultInterface(name, index, expensive, false);
    }
}
