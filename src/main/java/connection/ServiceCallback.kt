package connection

import app.service.ServiceListener
import com.zenbefen.zenbefen.constant.Alert
import com.zenbefen.zenbefen.constant.Status

/**
 * What MainActivity hears from the VPN service it is bound to (through app.service.ServiceClient,
 * MainActivity's connection.ServiceConnection): the binder's ServiceListener calls arrive here
 * under the activity's names. A failed bind leaves no running service to report, so it reads as
 * Stopped.
 */
interface ServiceCallback : ServiceListener {
    fun onServiceStateChanged(status: Status)

    fun onServiceAlert(type: Alert, message: String?)

    fun onServiceWriteLog()

    override fun onStateChanged(status: Status) = onServiceStateChanged(status)

    override fun onError(code: Alert, message: String?) = onServiceAlert(code, message)

    override fun onBindFailed() = onServiceStateChanged(Status.Stopped)
}
