// Stand-in for sentry-android-replay's internal submitSafely (ExecutorsKt): submits task, logging
// instead of throwing when the executor refuses it.
package R1

import io.sentry.ISentryExecutorService
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import java.util.concurrent.Future

object d7 {
    @JvmStatic
    fun b(executor: ISentryExecutorService, options: SentryOptions, taskName: String, task: Runnable): Future<*>? =
        try {
            executor.submit(task)
        } catch (error: Throwable) {
            options.logger.log(SentryLevel.ERROR, "Failed to submit task $taskName to executor", error)
            null
        }
}
