package app.service

import app.update.ProbePath
import app.update.TokenSession
import com.zenbefen.zenbefen.TransportVariant
import kotlinx.coroutines.sync.withLock

class NativeTransportReplacer(
    private val service: TransportProbeSession,
    private val config: ProbePath,
    private val variant: TransportVariant,
    private val replaceOption: TransportVariant,
    private val settings: () -> Unit,
) {
    /**
     * The scheduler lock serializes replacements.
     */
    suspend fun replace(): TransitionOutcome = ServiceState.scheduler.withLock {
        // Proceeds only when the active instance still belongs to this service; otherwise it is
        // skipped.
        val currentService = synchronized(ServiceState.lock) {
            val ticket = ServiceState.activeInstance(null)
            if (ticket != null && ticket.R == service) {
                ticket.Q as ServiceState
            } else {
                null
            }
        } ?: return@withLock TransitionOutcome.SKIPPED

        // Without a token the config is not applied.
        val replacementToken = TokenSession.issue("native-transport-replacement")
            ?: return@withLock TransitionOutcome.SKIPPED

        try {
            ServiceState.applyConfig(
                currentService,
                service,
                config,
                variant,
                replaceOption,
                settings,
            )
        } finally {
            // Revoked even if applyConfig throws, so the token never outlives the replacement.
            TokenSession.revoke(replacementToken, "native-transport-replacement")
        }
    }
}
