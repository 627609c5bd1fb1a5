package app.update

import android.os.SystemClock
import app.service.TransitionOutcome
import com.zenbefen.zenbefen.TransportProbeManager
import com.zenbefen.zenbefen.bg.BoxService
import java.util.concurrent.atomic.AtomicBoolean

private suspend fun replaceTransport(
    session: Active,
    probe: ProbeContext,
    request: ReplacementRequest,
    stopping: AtomicBoolean,
    monitor: TransportMonitor
){
val currentTransportId = session.transport
val nextTransportId = request.transportId
// getValue throws if either id is missing from the catalog, before any replacement starts.
val currentVariant = session.catalog.variants.getValue(currentTransportId)
val nextVariant = session.catalog.variants.getValue(nextTransportId)
val outcome = BoxService.replaceConnectedTransport(
    session.service,
    probe,
    currentVariant,
    nextVariant,
    TransportReplaceHook(stopping, session, monitor)
)
// One timestamp is shared by the probe time and the recorded observation.
val now = SystemClock.elapsedRealtime()
// Every outcome except SKIPPED counts as a probe and updates lastProbeTime.
if (outcome != TransitionOutcome.SKIPPED) {
    TransportProbeManager.lastProbeTime = now
}
when (outcome) {
    TransitionOutcome.APPLIED -> {
        TransportProbeManager.recordObservation(
            session,
            probe.key,
            nextTransportId,
            request.reason.describe(),
            now
        )
    }
    TransitionOutcome.RECOVERED -> {
        // Recovery records session.transport as read after the replacement, not the requested id,
        // with reason "recovery".
        TransportProbeManager.recordObservation(
            session,
            probe.key,
            session.transport,
            "recovery",
            now
        )
    }
    else -> Unit
}

}
