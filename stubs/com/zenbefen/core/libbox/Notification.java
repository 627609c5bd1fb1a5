// Stand-in for libbox's Notification record (VPN core AAR, not served by any registry): a message
// the core asks the platform to show. This stand-in core sends none.
package com.zenbefen.core.libbox;

public final class Notification {
    private Notification() {
    }
}
