package app.bridge;

import java.util.LinkedHashMap;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Registry of VPN start requests, shared by BoxService's companion (which writes it) and the
 * service's VpnSessionManager (which consumes it on a start command). Callers that read or change
 * the maps directly hold this object's monitor; the methods below take it themselves.
 */
public final class StartFlags {
    /**
     * Launched requests. True while the request still counts as started by the user; the service
     * removes the entry when its start command consumes it.
     */
    public final LinkedHashMap<String, Boolean> started = new LinkedHashMap<>();
    /** Reservations not launched yet, each with the callback that reports its cancellation. */
    public final LinkedHashMap<String, Function0<Unit>> reserved = new LinkedHashMap<>();
    /** The last cancelled request; a start command still carrying it does not start. */
    public String clearedRequest;

    /** A new request id, already marked started. */
    public synchronized String createRequest() {
        String request = UUID.randomUUID().toString();
        started.put(request, Boolean.TRUE);
        return request;
    }

    /** A new reservation id; cancelled runs if the reservation is cancelled before it launches. */
    public synchronized String reserve(Function0<Unit> cancelled) {
        String request = UUID.randomUUID().toString();
        reserved.put(request, cancelled);
        return request;
    }

    /**
     * Forgets the request, started or reserved, and remembers it as cleared. A dropped reservation's
     * callback runs after the monitor is released. True if the request was known.
     */
    public boolean cancel(String request) {
        Function0<Unit> cancelled;
        boolean wasStarted;
        synchronized (this) {
            cancelled = reserved.remove(request);
            wasStarted = started.remove(request) != null;
            clearedRequest = request;
        }
        if (cancelled != null) {
            cancelled.invoke();
        }
        return wasStarted || cancelled != null;
    }
}
