package app.service;

import android.os.Build;

import com.zenbefen.core.libbox.ExchangeContext;
import com.zenbefen.core.libbox.LocalDNSTransport;

import kotlin.jvm.internal.Intrinsics;

/**
 * Stateless singleton used as libbox's local DNS transport. Each request becomes a new task object
 * handed to q4.w_2.q.
 */
public final class LocalDnsTransportImpl implements LocalDNSTransport {
    public static final LocalDnsTransportImpl INSTANCE = new LocalDnsTransportImpl();

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(message, "message");

        q4.w_2.q(new DnsExchangeTask(ctx, message, null));

    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(domain, "domain");
        q4.w_2.q(new DnsLookupTask(domain, ctx, network, null));
    }

    @Override
    public boolean raw() {
        // Raw exchange is reported only from Android 10 (API 29) onward, the level where
        // DnsResolver is available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
