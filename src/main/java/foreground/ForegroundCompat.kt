/*
 * Wraps ServiceCompat.startForeground so that callers pass only the service and the notification.
 * The constant id means that repeated calls replace the same notification.
 */
package foreground

import android.app.Notification
import android.app.Service
import android.content.pm.ServiceInfo
import androidx.core.app.ServiceCompat

/** Enters the foreground for BarkMobilityService: notification 23972, location service type. */
object ForegroundCompat {
    private const val NOTIFICATION_ID = 23_972

    @JvmStatic
    fun start(service: Service, notification: Notification) {
        ServiceCompat.startForeground(
            service,
            NOTIFICATION_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
    }
}
