/*
 * Replaces the native transport of the running service, switching between the given variants. It
 * does this only while that service still belongs to this probe session. It first takes the
 * manager's scheduler mutex, then checks ownership under the manager's lock. It then gets a token,
 * applies the config and revokes the token.
 */
package app.service

import app.update.ProbePath
import app.update.TokenSession
import com.zenbefen.zenbefen.bg.BoxService
import com.zenbefen.zenbefen.TransportVariant
import kotlinx.coroutines.sync.withLock

class NativeTransportReplacer(
    private val session: TransportProbeSession,
    private val path: ProbePath,
    private val from: TransportVariant,
    private val to: TransportVariant,
    private val check: () -> Boolean,
) {
    suspend fun replace(): TransitionOutcome = VpnSessionManager.scheduler.withLock {
        // Proceeds only when the active instance still belongs to this session; otherwise it is
        // skipped.
        val currentService = synchronized(VpnSessionManager.lock) {
            val ticket = BoxService.findEstablishedService(null)
            if (ticket != null && ticket.second == session) {
                ticket.first
            } else {
                null
            }
        } ?: return@withLock TransitionOutcome.SKIPPED

        // If no token is issued, the outcome is SKIPPED. An issued token is always revoked in the
        // finally block, even when applyConfig throws.
        val replacementToken = TokenSession.INSTANCE.issue("native-transport-replacement")
            ?: return@withLock TransitionOutcome.SKIPPED

        try {
            VpnSessionManager.applyConfig(
                currentService,
                session,
                path,
                from,
                to,
                check,
            )
        } finally {
            TokenSession.INSTANCE.revoke(replacementToken, "native-transport-replacement")
        }
    }
}
