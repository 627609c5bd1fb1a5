// Stand-ins for the private state of sentry-android-replay's capture strategies (BaseCaptureStrategy
// and its persistable-value delegates), under the R8-minified names the copied replay code uses.
package io.sentry.android.replay.capture

import io.sentry.ISentryExecutorService
import io.sentry.SentryOptions
import io.sentry.protocol.SentryId
import java.util.concurrent.atomic.AtomicReference
import kotlin.reflect.KProperty

/** BaseCaptureStrategy: its options a and the executor it runs persisting work on. */
class c_2(@JvmField val a: SentryOptions, @JvmField val executor: ISentryExecutorService) {
    companion object {
        /** The persisted properties of a strategy, in declaration order. */
        @JvmField
        val r = arrayOfNulls<KProperty<*>>(6)

        @JvmStatic
        fun g(strategy: c_2): ISentryExecutorService = strategy.executor
    }
}

/** A persistable value of a strategy: the value a, the owning strategy b and its name c. */
class b_2(@JvmField val b: c_2, @JvmField val c: String) {
    @JvmField
    val a = AtomicReference<Any?>(null)
}

/** A capture strategy: i() is its current replay id, m its persisted current screen. */
class o_2(@JvmField val m: b_2, @JvmField var replayId: SentryId) {
    fun i(): SentryId = replayId
}

/** SessionCaptureStrategy: i() is its current replay id, m its persisted current screen. */
class f_2(@JvmField val m: b_2, @JvmField var replayId: SentryId) {
    fun i(): SentryId = replayId
}
