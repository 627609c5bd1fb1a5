package app.update

import kotlinx.coroutines.sync.withLock

/**
 * Holding roundLock keeps result collections from overlapping.
 */
suspend fun refreshCoroutine(source: ProbePath, diagnostics: Map<String, String>): ProbeRound? {
    return NetworkProbe.roundLock.withLock {
        NetworkProbe.collectResults(source, diagnostics)
    }
}
