// Stand-in for libbox's CommandServerHandler (VPN core AAR, not served by any registry): the host's
// callbacks for a command server's service.
package com.zenbefen.core.libbox;

public interface CommandServerHandler {
    /** The service asks to be reloaded. */
    void serviceReload() throws Exception;

    /** The service has closed. */
    void postServiceClose();
}
