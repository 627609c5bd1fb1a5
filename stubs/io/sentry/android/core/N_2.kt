// Stand-in for sentry-android-core's package-private LifecycleWatcher: Q is the time of the last
// session update.
package io.sentry.android.core

import java.util.concurrent.atomic.AtomicLong

class N_2 {
    @JvmField
    val Q = AtomicLong(0L)
}
