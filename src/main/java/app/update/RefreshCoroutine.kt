package app.update

import kotlinx.coroutines.sync.withLock

/**
 * Holding the sharedClient lock keeps result collections from overlapping.
 */
suspend fun refreshCoroutine(source: ProbePath, diagnostics: Map<String, String>): ProbeRound? {
    return NetworkProbe.sharedClient.withLock {
        NetworkProbe.collectResults(source, diagnostics)
    }
}
