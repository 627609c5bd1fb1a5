// Stand-in for libbox's RoutePrefix (VPN core AAR, not served by any registry): an address and its
// prefix length.
package com.zenbefen.core.libbox;

public final class RoutePrefix {
    private final String address;
    private final int prefix;

    public RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }
}
