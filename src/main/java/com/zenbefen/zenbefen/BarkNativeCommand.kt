/*
 * Turns a request to switch the VPN on or off into a revision string through ServiceState, then
 * launches one VpnToggleCoroutine per revision on a shared scope. execute records the intent
 * first. If recording throws, completion gets an error message; if it returns null, completion
 * gets null and nothing is launched. executeAccepted uses the concurrent pendingRevisions set as a
 * guard, so repeated calls with the same revision launch only once.
 */
package com.zenbefen.zenbefen

import R1.M5
import app.camera.ActionDispatcher
import app.service.ServiceState
import app.update.TokenSession
import q4.w_2
import v4.o_2
import java.util.concurrent.ConcurrentHashMap

object BarkNativeCommand {
    private val scope = w_2.b(M5.c(w_2.c(), o_2.a.V))
    private val session = TokenSession.shared
    private val pendingRevisions = ConcurrentHashMap.newKeySet<String>()

    fun execute(targetActive: Boolean, tunnelId: String? = null, completion: (String?) -> Unit = ActionDispatcher(8)) {
        val revision = try {
            requestIntent(targetActive, tunnelId)
        } catch (e: Exception) {
            completion.invoke("Не удалось сохранить команду VPN. Повторите попытку")
            return
        } ?: run {
            completion.invoke(null)
            return
        }
        executeAccepted(targetActive, revision, tunnelId, completion)
    }

    internal fun executeAccepted(
        targetActive: Boolean,
        revision: String,
        tunnelId: String? = null,
        completion: (String?) -> Unit = ActionDispatcher(8),
    ) {
        // A revision that is already queued is not launched twice
        if (!pendingRevisions.add(revision)) {
            return
        }
        w_2.n(scope, null, null, VpnToggleCoroutine(targetActive, revision, completion, null), 3)
    }

    /**
     * Reads the shared TokenSession under that session's own lock, so busy is true exactly while a
     * token is held.
     */
    val busy: Boolean
        get() = synchronized(session) { session.token != null }

    internal fun isPending(revision: String): Boolean = pendingRevisions.contains(revision)

    internal fun requestIntent(targetActive: Boolean, tunnelId: String? = null): String? =
        ServiceState.requestScopedIntent(targetActive, tunnelId)
}
