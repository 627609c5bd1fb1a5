package app.compat;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;

import java.util.List;
import java.net.InetAddress;

/** API 29 DnsResolver calls, kept apart so older devices never load them. */
public final class DnsQueryCompat {
    private DnsQueryCompat() {
    }

    /** One query of record type nsType on network; the callback runs on the resolver's thread. */
    public static void query(DnsResolver resolver, Network network, String domain, int nsType, CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        resolver.query(network, domain, nsType, DnsResolver.FLAG_EMPTY, Runnable::run, signal, callback);
    }
}
