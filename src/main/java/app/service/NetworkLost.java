/*
 * MonitorEvent carrying the non-null Network that was reported as lost.
 */
package app.service;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkLost extends MonitorEvent {
public final Network network;
 public NetworkLost(Network nw) { super(); Intrinsics.checkNotNullParameter(nw, "network"); this.network=nw; }

}
