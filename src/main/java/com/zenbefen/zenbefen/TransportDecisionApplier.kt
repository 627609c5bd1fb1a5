package com.zenbefen.zenbefen

import app.update.Active
import app.update.Decision
import app.update.ProbePath
import app.update.TransportPreference
import app.update.replaceTransport
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Applies an automatic transport-switch decision of TransportProbeManager. The work is
 * replaceTransport (ReplaceTransportCoroutine.kt): BoxService.replaceConnectedTransport, then the
 * probe time and the observation.
 */
object TransportDecisionApplier {
    suspend fun apply(
        active: Active,
        path: ProbePath,
        decision: Decision,
        invalidator: AtomicBoolean,
        preference: TransportPreference,
    ) = replaceTransport(active, path, decision, invalidator, preference)
}
