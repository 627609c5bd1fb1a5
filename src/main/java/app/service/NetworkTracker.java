package app.service;

import android.net.Network;

/**
 * The underlying (non-VPN) network the VPN runs over, mirrored from NetworkRequests while the core
 * listens (InterfaceMonitorHolder). ActionDispatcher kind 16 sets it, then tells
 * the listener, which reports the interface to the core.
 */
public final class NetworkTracker {
    public static volatile Network currentNetwork;
    public static final InterfaceMonitorHolder listener = InterfaceMonitorHolder.monitor;

    private NetworkTracker() {
    }
}
