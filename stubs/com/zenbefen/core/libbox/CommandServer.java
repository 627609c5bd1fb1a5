// Stand-in for libbox's CommandServer (VPN core AAR, not served by any registry): it runs one box
// service (see BoxInstance) from a config JSON for its host, reloading it on a second start, and
// tells the host's CommandServerHandler when that service closes.
package com.zenbefen.core.libbox;

import org.json.JSONObject;

public final class CommandServer {
    private final CommandServerHandler handler;
    private final PlatformInterface platform;
    private BoxInstance service;
    private boolean closed;

    CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.handler = handler;
        this.platform = platform;
    }

    /** Starts the service from configContent, replacing a running one. */
    public void startOrReloadService(String configContent, OverrideOptions options) throws Exception {
        BoxInstance previous;
        synchronized (this) {
            if (closed) {
                throw new IllegalStateException("command server closed");
            }
            previous = service;
            service = null;
        }
        if (previous != null) {
            previous.close();
        }
        BoxInstance next = BoxInstance.start(new JSONObject(configContent), null, platform);
        synchronized (this) {
            if (!closed) {
                service = next;
                next = null;
            }
        }
        if (next != null) {
            next.close();
            throw new IllegalStateException("command server closed");
        }
    }

    /** Closes the running service and tells the handler. */
    public void closeService() throws Exception {
        BoxInstance running;
        synchronized (this) {
            running = service;
            service = null;
        }
        if (running == null) {
            throw new IllegalStateException("service not started");
        }
        running.close();
        handler.postServiceClose();
    }

    /** Closes the server, and with it a service still running. */
    public void close() throws Exception {
        BoxInstance running;
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            running = service;
            service = null;
        }
        if (running != null) {
            running.close();
            handler.postServiceClose();
        }
    }
}
