/*
 * Polls every 100 ms until the client reports Started and BoxService reports the tunnel
 * established. The success check runs before the intent check, so a ready tunnel returns even
 * after the intent changed.
 */
package app.update

import com.zenbefen.zenbefen.bg.BoxService
import app.service.ServiceClient
import com.zenbefen.zenbefen.constant.Status
import kotlinx.coroutines.delay

class WaitForTunnelEstablished(
    private val connection: ServiceClient,
    private val intentAction: String,
) {
    suspend operator fun invoke(): Unit {
        while (true) {
            if (connection.currentState() == Status.Started && BoxService.tunnelEstablished) {
                return
            }
            if (!BoxService.intentMatches(intentAction, true)) {
                throw IntentMismatchException(null)
            }
            delay(100)
        }
    }
}
