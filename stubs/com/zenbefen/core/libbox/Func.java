// Stand-in for libbox's gomobile callback interface Func (VPN core AAR, not served by any registry).
package com.zenbefen.core.libbox;

public interface Func {
    void invoke();
}
