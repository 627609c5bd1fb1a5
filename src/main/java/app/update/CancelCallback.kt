package app.update

import java.util.concurrent.Future

/**
 * Cancellation handlers chosen by kind: kind 1 cancels the submitted Future of a cancelled
 * coroutine (networkBindCoroutine), interrupting it if it runs.
 */
class CancelCallback(val kind: Int, val target: Any?) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        when (kind) {
            1 -> (target as Future<*>).cancel(true)
            else -> throw IllegalStateException("CancelCallback kind $kind")
        }
    }
}
