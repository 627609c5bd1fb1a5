/*
 * Resolves domain names for the libbox local DNS hook through one Android Network. Only name
 * lookup is supported: raw reports false and exchange throws. On API 29 and later, lookup queries
 * DnsResolver for A or AAAA records and waits on a future it has given to DnsAnswerCallback along
 * with ctx. Earlier versions run Network.getAllByName on a shared pool and report the matching
 * addresses to ctx themselves. Both paths wait at most three seconds and cancel the pending work
 * when they return or throw.
 */
package app.update;

import android.net.DnsResolver;
import android.net.Network;
import android.os.Build;
import android.os.CancellationSignal;

import app.bridge.DispatchHandler;
import app.cancel.CancelTask;
import app.compat.DnsQueryCompat;
import app.service.DnsAnswerCallback;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import com.zenbefen.core.libbox.ExchangeContext;
import com.zenbefen.core.libbox.LocalDNSTransport;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class NetworkDnsTransport implements LocalDNSTransport {
    /**
     * This pool is shared by every instance. With two threads, at most two older-API lookups run
     * at once and the rest queue, and time spent in the queue counts toward the three-second wait.
     */
    public static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    public final Network network;

    public NetworkDnsTransport(Network network) {
        this.network = network;
    }

    @Override
    public final void exchange(ExchangeContext ctx, byte[] message) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(message, "message");
        // Every call fails with IllegalStateException, which goes together with raw() returning
        // false.
        throw new IllegalStateException("unsupported");
    }

    @Override
    public final boolean raw() {
        return false;
    }

    @Override
    public final void lookup(ExchangeContext ctx, String family, String domain) throws InterruptedException, ExecutionException, TimeoutException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(family, "family");
        Intrinsics.checkNotNullParameter(domain, "domain");
        if (Build.VERSION.SDK_INT >= 29) {
            CompletableFuture future = new CompletableFuture();
            CancellationSignal cancellationSignal = new CancellationSignal();
            // The cancel handler is registered before the query starts, so it stays in place for
            // the whole wait.
            ctx.onCancel(new CancelTask(cancellationSignal, 8, future));
            DnsResolver dnsResolver = DnsResolver.getInstance();
            DnsQueryCompat.query(dnsResolver, this.network, domain, StringsKt.endsWith(family, "6", false) ? DnsResolver.TYPE_AAAA : DnsResolver.TYPE_A, cancellationSignal, new DnsAnswerCallback(future, ctx));
            try {
                // If no answer arrives within three seconds, TimeoutException leaves lookup. The
                // future's value is not used here.
                future.get(3L, TimeUnit.SECONDS);
            } finally {
                // The signal is cancelled even after success, which ends any query still in
                // flight.
                cancellationSignal.cancel();
            }
            return;
        }
        // Kind 0 makes CallableTask call network.getAllByName with the domain on a pool thread.
        Future futureSubmit = EXECUTOR.submit(new CallableTask(this, 0, domain));
        ctx.onCancel(new DispatchHandler(14, futureSubmit));
        try {
            // A timeout, or a failure inside getAllByName, comes out as TimeoutException or
            // ExecutionException.
            Object obj = futureSubmit.get(3L, TimeUnit.SECONDS);
            Intrinsics.checkNotNullExpressionValue(obj, "get(...)");
            Object[] addresses = (Object[]) obj;
            // A family ending in "6" (ip6) selects IPv6 addresses; any other value selects IPv4.
            boolean wantIpv6 = StringsKt.endsWith(family, "6", false);
            ArrayList matching = new ArrayList();
            for (Object address : addresses) {
                if (wantIpv6 ? address instanceof Inet6Address : address instanceof Inet4Address) {
                    matching.add(address);
                }
            }
            // Addresses whose getHostAddress is null are dropped.
            ArrayList hostAddresses = new ArrayList();
            Iterator it = matching.iterator();
            while (it.hasNext()) {
                InetAddress inetAddress = (InetAddress) it.next();
                String hostAddress = inetAddress.getHostAddress();
                if (hostAddress != null) {
                    hostAddresses.add(hostAddress);
                }
            }
            // Joins with newlines and no limit, so two matches give two lines with no trailing
            // newline and no match gives an empty string.
            ctx.success(CollectionsKt.joinToString(hostAddresses, "\n", "", "", -1, "...", null));
        } finally {
            // cancel(true) interrupts the pool thread if the lookup is still running and has no
            // effect once it has finished.
            futureSubmit.cancel(true);
        }
    }
}
