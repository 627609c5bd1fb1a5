// Stand-in for libbox's gomobile StringIterator interface (VPN core AAR, not served by any registry).
package com.zenbefen.core.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
