package handlers

import app.update.HomeNetworkMonitor
import com.zenbefen.zenbefen.MainActivity

/**
 * MainActivity's background step, chosen by [kind]. 21 (on the home-network executor): the activity
 * was opened from the home-visit notification for visit [value]. While that visit is still current
 * and active, the screen is attached to it (the "state" call then reports it as "visit" for the
 * dialog) and its notification goes away.
 */
class BoundTask(
    @JvmField val activity: MainActivity,
    @JvmField val kind: Int,
    @JvmField val value: String,
) : Runnable {
    override fun run() {
        HomeNetworkMonitor.initialize(activity)
        val state = HomeNetworkMonitor.state
        if (state.currentVisit == value && state.isActive(HomeNetworkMonitor.storage())) {
            HomeNetworkMonitor.attached.set(true)
            HomeNetworkMonitor.dismissNotification()
        }
    }
}
