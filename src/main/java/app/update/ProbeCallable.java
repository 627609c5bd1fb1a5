/*
 * A single Callable whose work is chosen by kind. Kind 0 resolves a host through a probe path's
 * network and returns the first usable IPv4 address as text; kind 1 updates fields of a cache
 * object; any other kind encodes a metrics map to bytes. payload must have the type its kind casts
 * to, or call throws ClassCastException.
 */
package app.update;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

public final class ProbeCallable implements Callable {

    public final int kind;
    public final Object payload;

    public ProbeCallable(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public final Object call() throws UnknownHostException {

        switch (kind) {

            case 0: {

                // First usable IPv4 address of the gateway host, or null.
                InetAddress[] addresses =
                        ((ProbePath) this.payload).network.getAllByName("gateway.example");

                ArrayList<Inet4Address> candidates = new ArrayList<>();

                // Only IPv4 results are kept, in the order the resolver returned them.
                for (InetAddress address : addresses) {
                    if (address instanceof Inet4Address) {
                        candidates.add((Inet4Address) address);
                    }
                }

                for (Inet4Address address : candidates) {
                    if (!address.isAnyLocalAddress()
                            && !address.isLoopbackAddress()
                            && !address.isMulticastAddress()) {
                        return address.getHostAddress();
                    }
                }

                return null;
            }

            case 1: {

                io.sentry.A_2 cache = (io.sentry.A_2) this.payload;

                // The finally step runs whether or not the host-name lookup throws, so
                // d.set(false) happens on both paths while a lookup error still propagates.
                try {
                    cache.b = InetAddress.getLocalHost().getCanonicalHostName();
                    cache.c = System.currentTimeMillis() + cache.a;
                } finally {
                    cache.d.set(false);
                }

                return null;
            }

            default: {

                StringBuilder builder = new StringBuilder();

                for (Map.Entry entry
                        : (Set<Map.Entry>) ((io.sentry.metrics.a_2) this.payload).a.entrySet()) {

                    Collection values = ((Map) entry.getValue()).values();

                    int metricsValue = io.sentry.metrics.c_2.b;

                    Iterator iterator = values.iterator();

                    // Stored metrics cannot be encoded here.
                    if (iterator.hasNext()) {
                        iterator.next();
                        throw new ClassCastException();
                    }
                }

                // This return is reached only when every inner map is empty, so the bytes are
                // those of an empty string.
                return builder.toString().getBytes(io.sentry.metrics.a_2.b);
            }
        }
    }
}
