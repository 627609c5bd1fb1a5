// Stand-in for libbox's NetworkInterface record (VPN core AAR, not served by any registry): what the
// platform reports about one interface.
package com.zenbefen.core.libbox;

public final class NetworkInterface {
    private int index;
    private int mtu;
    private String name;
    private StringIterator addresses;
    private int flags;

    public void setIndex(int index) {
        this.index = index;
    }

    public void setMTU(int mtu) {
        this.mtu = mtu;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddresses(StringIterator addresses) {
        this.addresses = addresses;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }
}
