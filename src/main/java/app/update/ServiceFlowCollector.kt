/*
 * Runs the transport-probe retry loop again for each counter emission. collectLatest cancels the
 * previous loop when a new value arrives.
 */
package app.update

import com.zenbefen.zenbefen.TransportProbeManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

class ServiceFlowCollector() {
    suspend operator fun invoke(scope: CoroutineScope) {
        TransportProbeManager.counter.collectLatest {
            RetryServiceStart()(it)
        }
    }
}
