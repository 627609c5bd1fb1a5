/*
 * Runs a restartable background probe for the active owned config. It finds the one cached
 * transport variant whose bytes match the config's SHA-256, then waits for an underlying non-VPN
 * network path. After that it runs probe rounds over every variant of that catalog. Each round
 * becomes a snapshot, is recorded as observations, and feeds a history of at most two rounds into
 * ImprovementEvaluator, whose decision may be applied subject to a cooldown. Emitting a new
 * counter value cancels the running probe through collectLatest and starts a fresh one. Validity
 * is rechecked after each suspension.
 */
package com.zenbefen.zenbefen

import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import android.net.ConnectivityManager
import app.core.ImprovementEvaluator
import app.service.AddHook
import app.service.RemoveHook
import app.service.NetworkRequests
import app.service.TransportProbeSession
import com.zenbefen.zenbefen.bg.BoxService
import app.update.Active
import app.update.NetworkProbe
import app.update.NetworkWatcher
import app.update.CheckResult
import app.update.ProbePath
import app.update.Round
import app.update.ProbeSelection
import app.update.Snapshot
import app.update.TokenSession
import app.update.TransportObservations
import app.update.TransportPreference
import app.update.refreshCoroutine
import java.security.MessageDigest
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Periodically probes the transport variants of the active owned config over the underlying
 * network and records the observations.
 */
object TransportProbeManager {
    /**
     * Probe generation; every increment restarts probing.
     */
    val counter = MutableStateFlow(0L)

    /**
     * Snapshot of the latest completed round, written by the watcher loop and cleared by
     * cancelProbe; volatile so other threads see the newest reference.
     */
    @JvmField
    @Volatile
    var currentSnapshot: Snapshot? = null

    /**
     * Elapsed-realtime millis compared with a decision's cooldownMs; while it is null, every
     * decision passes the cooldown check.
     */
    var lastProbeTime: Long? = null

    /** Tracks last-observed time per cache key for throttling/deduplication. */
    private val observedAt = LinkedHashMap<Triple<Any?, Any?, String>, Long>()

    /**
     * The counter starts at 0, so the collector begins the first probe when this object is first
     * touched.
     */
    init {
        // The scope is never cancelled, so the collector lives with the object, and collectLatest
        // stops an in-flight probeTransport whenever counter changes.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            counter.collectLatest { probeTransport() }
        }
    }

    @JvmStatic
    suspend fun probeTransport() {
        // Checked before the 8-second wait so nothing is scheduled when probing is disabled or
        // there is no session.
        if (BarkSystemControl.flutterOwnsTransportChecks ||
            BoxService.transportProbeSession() == null
        ) {
            return
        }
        delay(8_000)
        // The session is read again because it may have changed or gone during the pause.
        val session = BoxService.transportProbeSession() ?: return
        val target = resolveProbeTarget(session) ?: return
        val initialPreference = BarkSystemControl.transportPreference(target.catalog.owner)
        if (initialPreference == null || BarkSystemControl.flutterOwnsTransportChecks) return

        // createPath returns null while no underlying path exists; the loop below polls every 8
        // seconds and gives up if the session, ownership or preference changes meanwhile.
        var startUnderlyingPath: ProbePath? = NetworkProbe.createPath(target.session)
        // Wait for an underlying network path while the target stays current.
        while (startUnderlyingPath == null) {
            delay(8_000)
            if (BarkSystemControl.flutterOwnsTransportChecks) return
            if (BoxService.transportProbeSession() != target.session) return
            if (BarkSystemControl.transportPreference(target.catalog.owner) != initialPreference) {
                return
            }
            startUnderlyingPath = NetworkProbe.createPath(target.session)
        }
        // Each run gets its own invalidator, so cancelling one run never affects the next
        // generation.
        startNetworkWatcher(target, startUnderlyingPath, AtomicBoolean(), initialPreference)
    }

    /**
     * Resolves the single cached variant whose bytes match the SHA-256 of the active owned config.
     * Returns null when none or more than one variant matches, or on any failure.
     */
    @JvmStatic
    fun resolveProbeTarget(session: TransportProbeSession): Active? = runCatching {
        val owned = BoxService.activeOwnedConfig(session) ?: return null
        val catalog = BarkModeStore.managedMode(owned.modeId) ?: return null

        // A single digest instance is reused across variants, because digest() resets it after
        // each call.
        val hashFactory = MessageDigest.getInstance("SHA-256")
        // Each pair of hex characters becomes one byte, e.g. "ab" at index 0 gives 0xAB (-85 as a
        // signed byte); a short or non-hex string throws, and runCatching turns that into null.
        val expectedHash = ByteArray(32).also { buffer ->
            repeat(buffer.size) { index ->
                buffer[index] = owned.sha256
                    .substring(index * 2, index * 2 + 2)
                    .toInt(16)
                    .toByte()
            }
        }
        // Files outside 1 to 524,288 bytes are skipped without being read, so an empty or large
        // variant never matches.
        val matches = catalog.variants.entries.filter { (_, variant) ->
            val file = BarkModeStore.file(variant.mode)
            val size = file.length()
            size in 1..524_288 && hashFactory.digest(file.readBytes()).contentEquals(expectedHash)
        }

        // Reject ambiguity instead of probing an arbitrary file with the same fingerprint.
        val matchedKey = matches.singleOrNull()?.key ?: return null
        Active(
            session,
            catalog,
            matchedKey,
        )
    }.getOrNull()

    /**
     * Registers a network callback for the underlying path and runs probe rounds until the target
     * is no longer current. The callback is unregistered on every exit.
     */
    private suspend fun startNetworkWatcher(
        active: Active,
        startUnderlyingPath: ProbePath,
        invalidator: AtomicBoolean,
        initialPreference: TransportPreference,
    ) {
        val callback = NetworkWatcher(startUnderlyingPath, invalidator)
        val connectivityManager = Application.connectivityManager.value as ConnectivityManager
        // Only internet-capable, non-VPN networks are watched, so probes measure the underlying
        // network rather than a tunnel.
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        val requestStarted = connectivityManager.runCatching {
            registerNetworkCallback(request, callback)
        }.isSuccess
        // If registration fails, there is no hook yet and nothing to undo, so the function returns
        // before the try.
        if (!requestStarted) return

        // This fresh object identifies the hook, so the matching RemoveHook in finally removes
        // exactly this one.
        val ownershipToken = Any()
        try {
            NetworkRequests.events.emit(
                AddHook(ownershipToken) {
                    // The hook flips the invalidator once the path stops being valid, which ends
                    // this loop and starts a new generation.
                    if (!NetworkProbe.isPathValid(startUnderlyingPath)) cancelProbe(invalidator)
                },
            )

            val history = ArrayDeque<Round>(2)
            // Maps each variant key to its leaf config, so one round probes every variant.
            val configs = active.catalog.variants.mapValues { it.value.leaf }
            var fastRetest = false
            var lastRoundId: String? = null
            while (isProbeValid(startUnderlyingPath, invalidator, active, initialPreference)) {
                // Back off while another probe token is held.
                val busy = synchronized(TokenSession.INSTANCE) { TokenSession.INSTANCE.token != null }
                if (busy) {
                    delay(8_000)
                    continue
                }
                val round = withContext(Dispatchers.IO) {
                    refreshCoroutine(startUnderlyingPath, configs)
                }
                // The round can take long, so validity is checked again before its results are
                // used.
                if (!isProbeValid(startUnderlyingPath, invalidator, active, initialPreference)) return
                // A failed round drops the history, so stale rounds never feed an evaluation, and
                // then waits the long interval.
                if (round == null) {
                    history.clear()
                    delay(120_000)
                    continue
                }

                val now = SystemClock.elapsedRealtime()
                // Copies each check into a CheckResult with a fourth field of 0, keeping the
                // round's key order.
                val observations = round.results.mapValuesTo(LinkedHashMap()) { (_, check) ->
                    CheckResult(check.attempts, check.successes, check.latencyMillis, 0)
                }
                currentSnapshot = Snapshot(active, startUnderlyingPath, invalidator, now, observations)
                // Listeners are notified only when the store reports that the observation was
                // accepted.
                if (TransportObservations.recordObservation(
                        active.catalog.owner,
                        startUnderlyingPath.kind,
                        observations,
                    )
                ) {
                    BarkSystemControl.transportObservationsAvailable()
                }
                // A new round identity invalidates the collected history.
                if (lastRoundId != round.roundId) {
                    history.clear()
                    fastRetest = false
                }
                lastRoundId = round.roundId
                // Keeps the history at two rounds: the previous one and this one.
                if (history.size == 2) {
                    history.removeFirst()
                }
                history.addLast(Round(now, now, observations))

                // Automatic decisions are evaluated only when the preference that was captured at
                // start is enabled.
                val decision = if (initialPreference.enabled) {
                    ImprovementEvaluator.detect(configs.keys, active.transport, history, now)
                } else {
                    null
                }
                if (decision != null) {
                    val last = lastProbeTime
                    // Example: now 500,000, last 400,000, cooldownMs 120,000 gives 100,000 <
                    // 120,000, so the decision is skipped.
                    if (last == null || now - last >= decision.reason.cooldownMs) {
                        // NonCancellable lets a started apply finish even if a new generation
                        // cancels this coroutine.
                        withContext(NonCancellable) {
                            TransportDecisionApplier.apply(
                                active,
                                startUnderlyingPath,
                                decision,
                                invalidator,
                                initialPreference,
                            )
                        }
                        if (!isProbeValid(startUnderlyingPath, invalidator, active, initialPreference)) {
                            return
                        }
                    }
                }

                // The path's network kind is passed as the observation kind.
                recordObservation(active, startUnderlyingPath.kind, active.transport, "retained", now)
                // The retained transport counts as healthy only if every attempt in this round
                // succeeded.
                val retained = observations[active.transport]
                val retainedHealthy = retained != null && retained.successes == retained.attempts
                // One quick retest after a healthy retained result, then the regular interval.
                val interval = if (retainedHealthy && !fastRetest) 18_000L else 120_000L
                fastRetest = retainedHealthy && !fastRetest
                delay(interval)
            }
        } finally {
            // Cleanup runs under NonCancellable, because a cancelled coroutine could not otherwise
            // suspend to emit.
            withContext(NonCancellable) {
                NetworkRequests.events.emit(RemoveHook(ownershipToken))
                runCatching { connectivityManager.unregisterNetworkCallback(callback) }
            }
        }
    }

    /**
     * True while the run is not invalidated, ownership has not moved, the preference is unchanged,
     * and the stored catalog still equals the probed one.
     */
    @JvmStatic
    fun isTargetCurrent(
        invalidator: AtomicBoolean,
        active: Active,
        initialPreference: TransportPreference,
    ): Boolean =
        !invalidator.get() &&
            !BarkSystemControl.flutterOwnsTransportChecks &&
            BarkSystemControl.transportPreference(active.catalog.owner) == initialPreference &&
            BarkModeStore.managedMode(active.catalog.mode.id) == active.catalog

    /**
     * Adds the network-path check to isTargetCurrent; the loop checks this after each long
     * suspension.
     */
    fun isProbeValid(
        path: ProbePath,
        invalidator: AtomicBoolean,
        active: Active,
        initialPreference: TransportPreference,
    ): Boolean =
        isTargetCurrent(invalidator, active, initialPreference) && NetworkProbe.isPathValid(path)

    @JvmStatic
    fun cancelProbe(invalidator: AtomicBoolean) {
        // compareAndSet makes only the first call per invalidator clear the snapshot and start a
        // new generation.
        if (invalidator.compareAndSet(false, true)) {
            currentSnapshot = null
            incrementCounter()
        }
    }

    fun recordObservation(
        active: Active,
        kind: String,
        transport: String,
        reason: String,
        nowMs: Long,
    ) {
        // Remove stale entries (older than 1 hour)
        val ttl = 60 * 60 * 1000L
        // Example: an entry at 1,000 with nowMs 3,601,000 is 3,600,000 old, which reaches the ttl,
        // so it is removed.
        val expiredEntries = observedAt.filter { nowMs - it.value >= ttl }
        expiredEntries.forEach { observedAt.remove(it.key) }

        val catalog = active.catalog
        // getValue throws if the transport is not a variant key of the catalog.
        val fingerprint = catalog.variants.getValue(transport).mode.fingerprint
        // Keying on owner, fingerprint and transport makes "retained" recorded at most once per
        // hour for the same variant content.
        val cacheKey = Triple(catalog.owner, fingerprint, transport)

        // Skip if already observed for 'retained' reason
        if (reason == "retained" && observedAt.containsKey(cacheKey)) {
            return
        }

        val selection = ProbeSelection(transport, reason)
        // Records only the selection with no check results, under the given network kind.
        val processed = TransportObservations.recordObservation(
            catalog.owner,
            kind,
            emptyMap(),
            selection,
        )
        // The timestamp is stored only on acceptance, so a rejected record is retried on the next
        // round.
        if (processed) {
            observedAt[cacheKey] = nowMs
            BarkSystemControl.transportObservationsAvailable()
        }
    }

    @JvmStatic
    fun incrementCounter() {
        // update applies the increment atomically, so concurrent calls never lose a generation.
        counter.update { it + 1 }
    }
}
