/*
 * Answers DNS requests that arrive through the LocalDNSTransport interface by running a coroutine
 * task on the calling thread. runBlocking does not return until the task finishes, so exchange and
 * lookup block their callers and report results only through ctx.
 */
package app.service;

import android.os.Build;

import com.zenbefen.core.libbox.ExchangeContext;
import com.zenbefen.core.libbox.LocalDNSTransport;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.BuildersKt;

/**
 * Stateless singleton used as libbox's local DNS transport. Each request becomes a new task object
 * handed to runBlocking.
 */
public final class LocalDnsTransportImpl implements LocalDNSTransport {
    public static final LocalDnsTransportImpl INSTANCE = new LocalDnsTransportImpl();

    @Override
    public void exchange(ExchangeContext ctx, byte[] message) throws InterruptedException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(message, "message");

        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new DnsExchangeTask(ctx, message, null));

    }

    @Override
    public void lookup(ExchangeContext ctx, String network, String domain) throws InterruptedException {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(domain, "domain");
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, new DnsLookupTask(domain, ctx, network, null));
    }

    @Override
    public boolean raw() {
        // True from API level 29 (Q) upward, the level at which android.net.DnsResolver and its
        // raw queries became available.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
