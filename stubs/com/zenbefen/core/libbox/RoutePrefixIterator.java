// Stand-in for libbox's RoutePrefixIterator (VPN core AAR, not served by any registry).
package com.zenbefen.core.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
