// Stand-in for libbox's WIFIState record (VPN core AAR, not served by any registry).
package com.zenbefen.core.libbox;

public final class WIFIState {
    private final String ssid;
    private final String bssid;

    public WIFIState(String ssid, String bssid) {
        this.ssid = ssid;
        this.bssid = bssid;
    }
}
