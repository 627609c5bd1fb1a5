package app.update

import com.zenbefen.zenbefen.TransportProbeManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.seconds

class RetryServiceStart {
    suspend operator fun invoke(trigger: Long): Unit {
        // Probe again every two minutes until one attempt succeeds
        while (true) {
            try {
                TransportProbeManager.probeTransport()
                return
            } catch (e: CancellationException) {
                // Cancellation must propagate so collectLatest can stop this loop on a new
                // trigger; other failures retry.
                throw e
            } catch (e: Exception) {
                // retried after the delay below
            }
            delay(120.seconds)
        }
    }
}
