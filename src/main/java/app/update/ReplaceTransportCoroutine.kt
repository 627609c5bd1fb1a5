/*
 * Replaces the session's connected transport with the one a Decision names, then records the
 * result in TransportProbeManager. Both ids are looked up in the session catalog and passed to
 * BoxService.replaceConnectedTransport, along with a ProbeAction built from the stopping flag, the
 * session and the monitor. Any outcome other than SKIPPED stamps the shared lastProbeTime. APPLIED
 * and RESTORED also record an observation.
 */
package app.update

import android.os.SystemClock
import app.service.TransitionOutcome
import com.zenbefen.zenbefen.TransportProbeManager
import com.zenbefen.zenbefen.TransportVariant
import com.zenbefen.zenbefen.bg.BoxService
import java.util.concurrent.atomic.AtomicBoolean

internal suspend fun replaceTransport(
    session: Active,
    probe: ProbePath,
    request: Decision,
    stopping: AtomicBoolean,
    monitor: TransportPreference
){
val currentTransportId = session.transport
val nextTransportId = request.transportId
// getValue throws NoSuchElementException when an id is absent, so both transport ids must exist in
// catalog.variants before any swap starts.
val currentVariant = session.catalog.variants.getValue(currentTransportId) as TransportVariant
val nextVariant = session.catalog.variants.getValue(nextTransportId) as TransportVariant
val outcome = BoxService.replaceConnectedTransport(
    session.session,
    probe,
    currentVariant,
    nextVariant,
    ProbeAction(stopping, session, monitor) as () -> Boolean
)
// elapsedRealtime is monotonic since boot, so the stamp is unaffected by wall-clock changes.
val now = SystemClock.elapsedRealtime()
if (outcome != TransitionOutcome.SKIPPED) {
    TransportProbeManager.lastProbeTime = now
}
when (outcome) {
    TransitionOutcome.APPLIED -> {
        TransportProbeManager.recordObservation(
            session,
            probe.kind,
            nextTransportId,
            request.reason.wire,
            now
        )
    }
    // Records whatever transport the session holds at this point, with the reason "recovery"
    // instead of the request's wire reason.
    TransitionOutcome.RESTORED -> {
        TransportProbeManager.recordObservation(
            session,
            probe.kind,
            session.transport,
            "recovery",
            now
        )
    }
    else -> Unit
}

}
