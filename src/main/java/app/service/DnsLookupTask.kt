package app.service

import android.net.DnsResolver
import android.os.CancellationSignal
import com.zenbefen.core.libbox.ExchangeContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope

/**
 * The body of LocalDnsTransportImpl.lookup: resolves domain on the default network with
 * DnsResolver.query and passes the addresses to ctx, one a line (DnsAnswerCallback mode 1).
 * network is the core's family: "ip4" asks for A records, "ip6" for AAAA, anything else for both.
 * Cancelling ctx cancels the query.
 */
class DnsLookupTask(
    private val domain: String,
    private val ctx: ExchangeContext,
    private val network: String,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val signal = CancellationSignal()
        ctx.onCancel { signal.cancel() }
        suspendCoroutine<Unit> { continuation ->
            val resolver = DnsResolver.getInstance()
            val callback = DnsAnswerCallback(ctx, continuation, 1)
            when (network) {
                "ip4" -> resolver.query(null, domain, DnsResolver.TYPE_A, DnsResolver.FLAG_EMPTY, Runnable::run, signal, callback)
                "ip6" -> resolver.query(null, domain, DnsResolver.TYPE_AAAA, DnsResolver.FLAG_EMPTY, Runnable::run, signal, callback)
                else -> resolver.query(null, domain, DnsResolver.FLAG_EMPTY, Runnable::run, signal, callback)
            }
        }
    }
}
