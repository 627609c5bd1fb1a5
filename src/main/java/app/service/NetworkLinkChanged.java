/*
 * MonitorEvent reporting that the link of the given non-null Network changed.
 */
package app.service;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkLinkChanged extends MonitorEvent {
    public final Network network;
    public NetworkLinkChanged(Network nw) { super(); Intrinsics.checkNotNullParameter(nw, "network"); this.network=nw; }
}
