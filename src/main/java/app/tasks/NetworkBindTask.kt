package app.tasks

import android.net.ConnectivityManager
import android.net.Network
import com.zenbefen.zenbefen.Application
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Binds the process to a network on NetworkProbe's single executor (networkBindCoroutine) and
 * resumes with whether the binding took, or null when the client scope is gone or the bind failed.
 */
class NetworkBindTask(
    private val client: CoroutineScope,
    private val continuation: CancellableContinuation<Boolean?>,
    private val network: Network,
) : Runnable {
    override fun run() {
        if (!continuation.isActive) return
        val bound = if (client.isActive) {
            runCatching {
                (Application.connectivityManager.value as ConnectivityManager).bindProcessToNetwork(network)
            }.getOrNull()
        } else {
            null
        }
        continuation.resume(bound)
    }
}
