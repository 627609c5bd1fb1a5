/*
 * Suspends until a NetworkBindTask on NetworkProbe's single executor resumes the continuation with
 * a Boolean or null.
 */
package app.update

import android.net.Network
import app.tasks.NetworkBindTask
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.resume

suspend fun networkBindCoroutine(client: CoroutineScope, network: Network): Boolean? =
    suspendCancellableCoroutine { cont ->
        val task = try { NetworkProbe.singleExecutor.submit(NetworkBindTask(client, cont, network)) } catch (_: RejectedExecutionException) {
            // A rejected submission resumes with null at once, so no task is left running.
            cont.resume(null)
            return@suspendCancellableCoroutine
        }
        // If the caller cancels, CancelCallback receives the submitted task.
        cont.invokeOnCancellation(CancelCallback(1, task))
    }
