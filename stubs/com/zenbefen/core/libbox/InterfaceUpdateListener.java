// Stand-in for libbox's InterfaceUpdateListener (VPN core AAR, not served by any registry): the
// core's listener that the platform tells about the default network interface.
package com.zenbefen.core.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
