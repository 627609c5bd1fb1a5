// Stand-in for libbox's OverrideOptions (VPN core AAR, not served by any registry): per-start
// overrides of the core config. The app passes it empty.
package com.zenbefen.core.libbox;

public final class OverrideOptions {
    public OverrideOptions() {
    }
}
