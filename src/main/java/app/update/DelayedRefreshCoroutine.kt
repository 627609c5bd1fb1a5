/*
 * Runs refreshCoroutine, cancelling it by timeout if it exceeds 72 seconds.
 */
package app.update

import kotlinx.coroutines.withTimeout

suspend fun delayedRefreshCoroutine(source: ProbePath, diagnostics: Map<String, String>): ProbeRound? {
    return withTimeout(72000L) { refreshCoroutine(source, diagnostics) }
}
