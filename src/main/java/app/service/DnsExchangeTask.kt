package app.service

import android.net.DnsResolver
import android.os.CancellationSignal
import com.zenbefen.core.libbox.ExchangeContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope

/**
 * The body of LocalDnsTransportImpl.exchange: sends the core's whole DNS message through
 * DnsResolver.rawQuery on the default network and passes the answer to ctx (DnsAnswerCallback mode
 * 0). Cancelling ctx cancels the query.
 */
class DnsExchangeTask(
    private val ctx: ExchangeContext,
    private val message: ByteArray,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val signal = CancellationSignal()
        ctx.onCancel { signal.cancel() }
        suspendCoroutine<Unit> { continuation ->
            DnsResolver.getInstance().rawQuery(
                null,
                message,
                DnsResolver.FLAG_EMPTY,
                Runnable::run,
                signal,
                DnsAnswerCallback(ctx, continuation, 0),
            )
        }
    }
}
