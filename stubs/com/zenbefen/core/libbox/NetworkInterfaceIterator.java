// Stand-in for libbox's NetworkInterfaceIterator (VPN core AAR, not served by any registry).
package com.zenbefen.core.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
