// Stand-in for the private state of sentry-android-core's SentryGestureListener: e is the
// transaction the listener started.
package io.sentry.android.core.internal.gestures

import io.sentry.ITransaction

class f_2 {
    @JvmField
    var e: ITransaction? = null
}
