package core

import android.content.Context
import app.core.AppRestrictions

/** Preconditions for turning the VPN on or reserving a start. */
object ContextChecks {
    /** Throws while the application is not set up yet or this user may not set up VPNs. */
    fun ensureContext(context: Context?) {
        checkNotNull(context) { "Application is not initialized" }
        check(!AppRestrictions.isRestricted(context)) { "VPN configuration is restricted on this device" }
    }
}
