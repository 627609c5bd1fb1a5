/*
 * MonitorEvent carrying the Network that became available; the constructor rejects a null network.
 */
package app.service;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkAvailable extends MonitorEvent {
    public final Network network;

    public NetworkAvailable(Network nw) {
        super();
        Intrinsics.checkNotNullParameter(nw, "network");
        this.network = nw;
    }
}
