// Stand-in for libbox's TunOptions (VPN core AAR, not served by any registry): what the core asks of
// the TUN it wants the platform to open (from the config's "tun" inbound).
package com.zenbefen.core.libbox;

public interface TunOptions {
    int getMTU();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    String getDNSServerAddress();

    boolean getAutoRoute();
}
