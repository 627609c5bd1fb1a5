/*
 * Runs one action on each registered callback of the binder. The binder's broadcast lock keeps
 * broadcasts started here from overlapping.
 */
package app.service

import com.zenbefen.zenbefen.bg.ServiceBinder
import android.os.IInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.withLock

class BroadcastDispatcher(
    private val binder: ServiceBinder,
    private val callback: (IInterface) -> Unit,
) : suspend (CoroutineScope) -> Unit {
    // Launched as a coroutine body by ServiceBinder.broadcast.
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() = binder.broadcastLock.withLock {
        val count = binder.callbacks.beginBroadcast()
        try {
            for (i in 0 until count) {
                try {
                    // A callback that throws is skipped, and the remaining callbacks are still
                    // called.
                    callback.invoke(binder.callbacks.getBroadcastItem(i))
                } catch (e: Exception) {
                    // Ignored
                }
            }
        } finally {
            // Runs even if the loop fails, so every beginBroadcast is paired with finishBroadcast.
            binder.callbacks.finishBroadcast()
        }
    }
}
