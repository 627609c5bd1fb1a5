/*
 * Coordinates a user's on/off intent for the VPN or proxy service with the start requests and
 * running session managers tracked in VpnSessionManager. Each intent change bumps a numeric
 * revision that is persisted to intentPrefs and mirrored in userIntent. Start requests are stored
 * in registry together with the revision they were made for, and most entry points recheck that
 * revision before acting, throwing VpnSupersededException when it no longer matches. A start is
 * either reserved and later launched, or launched directly, and is then confirmed or cancelled by
 * completeStart. Most members hold VpnSessionManager.lock, taking the startFlags, activeServices
 * and sessionGuard monitors only inside it.
 */
package com.zenbefen.zenbefen.bg

import androidx.core.content.ContextCompat
import android.content.Intent
import com.zenbefen.zenbefen.BarkModeStore
import com.zenbefen.zenbefen.TransportVariant
import com.zenbefen.zenbefen.Application
import core.ContextChecks
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import app.service.ActiveOwnedConfig
import app.service.NativeTransportReplacer
import app.service.TransportProbeSession
import app.service.VpnSessionManager
import com.zenbefen.zenbefen.constant.Status
import app.update.AppPreferences
import app.update.TrustedHashes
import app.update.PersonalAccessStore
import app.update.ProbePath
import app.update.Snapshot2
import app.update.SnapshotHolder
import app.update.VpnSupersededException

class BoxService {
  companion object {
    /**
     * These getters return the lazily created shared instances held by VpnSessionManager, so every
     * caller sees the same objects.
     */
    val confirmationClient get() = VpnSessionManager.confirmationClientLazy.value
    val intentPrefs get() = VpnSessionManager.intentPrefsLazy.value
    val userIntent: SnapshotHolder get() = VpnSessionManager.userIntentLazy.value

    // Fingerprints a trusted mode's config file; yields null when it is unreadable or out of bounds.
    fun ownedConfig(modeID: String, file: File): ActiveOwnedConfig? =
      runCatching {
        // Only modes listed in TrustedHashes get a fingerprint.
        if (!TrustedHashes.hashes.contains(modeID)) return null
        // The size is checked before reading so that empty files and files over 512 KiB (524288
        // bytes) are never loaded.
        if (file.length() !in 1L..524288L) return null
        val bytes = file.readBytes()
        // The size is checked again after reading because the file can change between length() and
        // readBytes().
        if (bytes.size.toLong() !in 1L..524288L) return null
        // Each byte becomes two lowercase hex digits, so a SHA-256 digest yields a 64-character
        // string.
        val hash = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        ActiveOwnedConfig(modeID, file.canonicalPath, hash)
      }.getOrNull()

    /**
     * Marks the start as user-initiated only while the intent is enabled and some request is
     * flagged started or some live manager reports an active start state. It takes no lock of its
     * own, so callers such as cancelStart run it under theirs.
     */
    fun refreshStartedIntent() {
      AppPreferences.setStartedByUser(
        userIntent.snapshot.desiredEnabled && (
          synchronized(VpnSessionManager.startFlags) { VpnSessionManager.startFlags.started.values.any { it } } ||
            VpnSessionManager.activeServices.snapshot().filterIsInstance<VpnSessionManager>().any { it.startState.isActive() }
          )
      )
    }

    /**
     * Sets the started-by-user flag before launching. Any "flutter.service-mode" value other than
     * "vpn" (the default) selects ProxyService.
     */
    private fun launchService(foreground: Boolean, request: String, intent: String) {
      AppPreferences.setStartedByUser(true)
      try {
        val context = Application.instance
        val service =
          if (AppPreferences.preferences.getString("flutter.service-mode", "vpn")!! == "vpn") {
            VPNService::class.java
          } else {
            ProxyService::class.java
          }
        ContextCompat.startForegroundService(
          context,
          Intent(Application.instance, service)
            .putExtra("org.example.barkvpn.SERVICE_START_REQUEST", request)
            .putExtra("org.example.barkvpn.VPN_INTENT_REVISION", intent)
            .putExtra("org.example.barkvpn.FLUTTER_MANAGED_START", foreground),
        )
      } catch (throwable: Exception) {
        // If the launch fails, the request's bookkeeping is undone, and the started-by-user flag
        // is cleared only when nothing else remains running; the exception is then rethrown.
        synchronized(VpnSessionManager.startFlags) { VpnSessionManager.startFlags.started.remove(request) }
        VpnSessionManager.registry.remove(request)
        if (nativeCleanupConfirmed) AppPreferences.setStartedByUser(false)
        throw throwable
      }
    }

    /**
     * Pending reservations are cleared before their cancel callbacks run, so no callback sees its
     * own reservation. Started entries are set to false rather than removed.
     */
    private fun stopAllOwned() {
      synchronized(VpnSessionManager.startFlags) {
        val reservations = VpnSessionManager.startFlags.reserved.values.toList()
        VpnSessionManager.startFlags.reserved.clear()
        reservations.forEach { it.invoke() }
        VpnSessionManager.startFlags.started.keys.toList().forEach { VpnSessionManager.startFlags.started[it] = false }
      }
      VpnSessionManager.registry.clear()
      AppPreferences.setStartedByUser(false)
      // Live managers are stopped after the startFlags monitor has been released.
      VpnSessionManager.activeServices.snapshot()
        .filterIsInstance<VpnSessionManager>()
        .forEach { it.stopVpn() }
    }

    /**
     * Computes the next intent revision and persists it. Example: the current revision is "7" with
     * desiredEnabled false; an enable call with ifRevision "7" commits revision "8".
     */
    private fun requestIntentCore(enable: Boolean, modeID: String?, ifRevision: String?): String {
      if (enable) ContextChecks.ensureContext(Application.instance)
      val normalizedModeID = if (enable && modeID == null) BarkModeStore.selected else modeID
      val current = userIntent.snapshot
      // With ifRevision set, only an enable from a disabled intent at exactly that revision is
      // allowed.
      if (ifRevision != null && (!enable || current.desiredEnabled || current.revision != ifRevision)) {
        throw VpnSupersededException(null)
      }
      // A revision that is not numeric counts as superseded, and the check stops the counter at
      // Long.MAX_VALUE.
      val next = (current.revision.toLongOrNull() ?: throw VpnSupersededException(null)).let { previous ->
        check(previous >= 0 && previous < Long.MAX_VALUE) { "VPN intent revision exhausted" }
        (previous + 1).toString()
      }
      val snapshot = Snapshot2(enable, next, normalizedModeID)
      val committed =
        try {
          intentPrefs.edit()
            .putString("revision", next)
            .putBoolean("desiredEnabled", enable)
            .putString("modeID", normalizedModeID)
            .commit()
        } catch (throwable: Exception) {
          // A commit that throws is handled the same way as a commit that returns false.
          false
        }
      // A disable takes effect in memory even when persisting fails, so stopping still works; a
      // failed enable leaves the snapshot unchanged.
      if (committed || !enable) userIntent.snapshot = snapshot
      val revision = snapshot.revision
      if (!enable) {
        stopAllOwned()
      } else if (committed) {
        // After a successful enable, every registered request tied to any other revision is
        // cancelled.
        VpnSessionManager.registry.filterValues { it != revision }.keys.toList().forEach(::cancelStart)
      }
      // On a failed disable, the exception carries the new revision because the in-memory state
      // did change.
      if (!committed) throw VpnSupersededException(if (!enable) revision else null)
      return revision
    }

    /**
     * These JvmName annotations fix the JVM names of the internal members to their module-mangled
     * form.
     */
    @JvmName("currentIntent\$app_release")
    internal fun currentIntent() = synchronized(VpnSessionManager.lock) { userIntent.snapshot }
    @JvmName("requestIntent\$app_release")
    internal fun requestIntent(enable: Boolean, modeID: String? = null, ifRevision: String? = null) =
      synchronized(VpnSessionManager.lock) { requestIntentCore(enable, modeID, ifRevision) }
    @JvmName("reserveStart\$app_release")
    internal fun reserveStart(intentRevision: String, cancelled: () -> Unit) = synchronized(VpnSessionManager.lock) {
      ContextChecks.ensureContext(Application.instance)
      if (!userIntent.matches(intentRevision, true)) throw VpnSupersededException(null)
      VpnSessionManager.startFlags.reserve(cancelled).also { VpnSessionManager.registry[it] = intentRevision }
    }

    @JvmName("startReserved\$app_release")
    internal fun startReserved(request: String, foreground: Boolean) = synchronized(VpnSessionManager.lock) {
      // Fails with an IllegalStateException when PersonalAccessStore has no current user id.
      check(PersonalAccessStore(Application.instance).currentUserId() != null) { "Personal access required" }
      ContextChecks.ensureContext(Application.instance)
      val intent = VpnSessionManager.registry[request]
      // A request whose recorded revision is stale or missing is cancelled instead of launched.
      if (!userIntent.matches(intent, true)) {
        cancelStart(request)
        return@synchronized false
      }
      val active =
        synchronized(VpnSessionManager.startFlags) {
          // Removing the reservation under the monitor consumes it, so a second call for the same
          // request returns false and does not launch.
          if (VpnSessionManager.startFlags.reserved.remove(request) == null) {
            false
          } else {
            VpnSessionManager.startFlags.started[request] = true
            true
          }
        }
      if (!active) return@synchronized false
      launchService(foreground, request, intent!!)
      true
    }
    @JvmName("cancelStart\$app_release")
    internal fun cancelStart(request: String) = synchronized(VpnSessionManager.lock) {
      VpnSessionManager.registry.remove(request)
      val wasStarted = VpnSessionManager.startFlags.cancel(request)
      val stopped = VpnSessionManager.activeServices.snapshot().filterIsInstance<VpnSessionManager>()
        .filter { it.startRequest == request }
      stopped.forEach { it.stopVpn() }
      if (wasStarted || stopped.isNotEmpty()) refreshStartedIntent()
    }
    @JvmName("requestScopedIntent\$app_release")
    internal fun requestScopedIntent(enable: Boolean, modeID: String?) = synchronized(VpnSessionManager.lock) {
      // An enable, a call without a mode, or a call for the active mode (or the selected mode when
      // none is active) always updates the intent.
      if (enable || modeID == null || BarkModeStore.active == modeID || (BarkModeStore.active == null && BarkModeStore.selected == modeID)) {
        requestIntentCore(enable, modeID, null)
      } else if (!userIntent.snapshot.desiredEnabled || userIntent.snapshot.modeID != modeID) {
        null
      } else {
        requestIntentCore(enable, modeID, null)
      }
    }
    fun start(flutterManaged: Boolean = false) = synchronized(VpnSessionManager.lock) {
      // Enabling and launching happen under one hold of the lock, so no other intent change can
      // come between them.
      startForIntent(requestIntentCore(true, BarkModeStore.selected, null), flutterManaged)
    }
    @JvmName("startForIntent\$app_release")
    internal fun startForIntent(intentRevision: String, flutterManaged: Boolean = false, configure: () -> Unit = {}) =
      synchronized(VpnSessionManager.lock) {
        ContextChecks.ensureContext(Application.instance)
        if (!userIntent.matches(intentRevision, true)) throw VpnSupersededException(null)
        configure.invoke()
        val request = VpnSessionManager.startFlags.createRequest()
        VpnSessionManager.registry[request] = intentRevision
        launchService(flutterManaged, request, intentRevision)
        request
      }
    fun stop() {
      synchronized(VpnSessionManager.lock) {
        try {
          requestIntentCore(false, null, null)
        } catch (superseded: VpnSupersededException) {
          // A superseded stop needs no further handling.
        }
      }
    }
    @JvmName("completeLegacyStop\$app_release")
    @Throws(VpnSupersededException::class)
    internal fun completeLegacyStop(intentRevision: String) = synchronized(VpnSessionManager.lock) {
      // Disables only if the enabled intent is still at intentRevision; otherwise this call does
      // nothing.
      if (userIntent.matches(intentRevision, true)) requestIntentCore(false, null, null)
    }
    val nativeCleanupConfirmed: Boolean
      get() = synchronized(VpnSessionManager.lock) {
        synchronized(VpnSessionManager.startFlags) {
          VpnSessionManager.startFlags.started.isEmpty() &&
            VpnSessionManager.startFlags.reserved.isEmpty()
        } &&
          synchronized(VpnSessionManager.activeServices) { VpnSessionManager.activeServices.items.isEmpty() } &&
          synchronized(VpnSessionManager.sessionGuard) { VpnSessionManager.sessionGuard.owner == null } &&
          !tunnelEstablished
      }
    /**
     * Waits on the disabled revision that the stop produced, so any later intent change ends the
     * wait with false. The call throws VpnSupersededException if persisting the stop fails.
     */
    suspend fun stopAndWait(timeoutMilliseconds: Long = 15_000): Boolean =
      awaitCleanupForIntent(requestIntent(false), false, timeoutMilliseconds)
    @JvmName("stopAndWaitForIntent\$app_release")
    internal suspend fun stopAndWaitForIntent(
      intentRevision: String?,
      matchEnabled: Boolean,
      timeoutMilliseconds: Long = 15_000,
    ): Boolean = synchronized(VpnSessionManager.lock) {
      if (!userIntent.matches(intentRevision, matchEnabled)) throw VpnSupersededException(null)
      stopAllOwned()
    }.let { awaitCleanupForIntent(intentRevision, matchEnabled, timeoutMilliseconds) }
    @JvmName("awaitCleanupForIntent\$app_release")
    internal suspend fun awaitCleanupForIntent(intentRevision: String?, matchEnabled: Boolean, timeoutMilliseconds: Long = 15_000): Boolean =
      withTimeoutOrNull(timeoutMilliseconds) {
        // Waits until native teardown is confirmed while the intent is still current.
        while (synchronized(VpnSessionManager.lock) { userIntent.matches(intentRevision, matchEnabled) && !nativeCleanupConfirmed }) {
          delay(100)
        }
        // The final check is repeated so that the result is true only if cleanup is confirmed
        // while the intent still matches.
        synchronized(VpnSessionManager.lock) { userIntent.matches(intentRevision, matchEnabled) && nativeCleanupConfirmed }
      } == true
    @JvmName("completeStart\$app_release")
    internal fun completeStart(request: String, accepted: Boolean): Boolean = synchronized(VpnSessionManager.lock) {
      // A rejected start is cancelled and still reported as handled.
      if (!accepted) {
        cancelStart(request)
        return@synchronized true
      }
      val established =
        VpnSessionManager.activeServices.snapshot().filterIsInstance<VpnSessionManager>().firstOrNull { it.startRequest == request }?.let {
          // A start counts as established only if its manager holds the session, is active, is in
          // the Started state and has its core ready. For a VPNService the tun descriptor must
          // also be valid.
          userIntent.matches(it.intentRevision, true) && VpnSessionManager.sessionGuard.ownsSession(it) && it.startState.isActive() && it.stateHolder.value == Status.Started && it.coreFlags.coreReady &&
            (it.service !is VPNService || synchronized(it) { it.tunDescriptor?.fileDescriptor?.valid() == true })
        } == true
      // On success only the registry entry is dropped; the manager keeps running.
      if (!established) cancelStart(request) else VpnSessionManager.registry.remove(request)
      established
    }
    @JvmName("findEstablishedService\$app_release")
    internal fun findEstablishedService(modeID: String?): Pair<VpnSessionManager, TransportProbeSession>? {
      // Takes no lock of its own; callers hold VpnSessionManager.lock. Returns the first matching
      // VPN manager whose tun descriptor, read under the manager's monitor, is still valid.
      if (!tunnelEstablished || !userIntent.snapshot.desiredEnabled) return null
      val intent = userIntent.snapshot.revision
      return VpnSessionManager.activeServices.snapshot().filterIsInstance<VpnSessionManager>().mapNotNull { manager ->
        if (manager.service !is VPNService || manager.pendingSession != null || manager.intentRevision != intent || (modeID != null && manager.activeProfileId != modeID) || !VpnSessionManager.sessionGuard.ownsSession(manager) || !manager.startState.isActive() || manager.stateHolder.value != Status.Started || !manager.coreFlags.coreReady) null else {
          val descriptor = synchronized(manager) { manager.tunDescriptor?.takeIf { it.fileDescriptor.valid() } }
          descriptor?.let { Pair(manager, TransportProbeSession(intent, it)) }
        }
      }.firstOrNull()
    }
    @JvmName("activeOwnedConfig\$app_release")
    internal fun activeOwnedConfig(session: TransportProbeSession) = synchronized(VpnSessionManager.lock) {
      // Returns the active config only when the established session equals session.
      findEstablishedService(null)?.let { (manager, established) ->
        manager.activeConfig?.takeIf { established == session }
      }
    }
    @JvmName("transportProbeSession\$app_release")
    internal fun transportProbeSession() = synchronized(VpnSessionManager.lock) { findEstablishedService(null)?.second }
    @JvmName("activeTransportIntent\$app_release")
    internal fun activeTransportIntent(modeId: String) = synchronized(VpnSessionManager.lock) {
      // Only a trusted mode that the user intent currently names can report its transport
      // revision.
      if (!TrustedHashes.hashes.contains(modeId) || userIntent.snapshot.modeID != modeId) null
      else findEstablishedService(modeId)?.second?.intent
    }
    @JvmName("protectTransportProbeSocket\$app_release")
    internal fun protectTransportProbeSocket(session: TransportProbeSession, fd: Int) = synchronized(VpnSessionManager.lock) {
      // findEstablishedService only returns managers whose service is a VPNService, so the cast
      // holds. The result is false when no session matches.
      findEstablishedService(null)?.takeIf { it.second == session }?.first?.let { (it.service as VPNService).protect(fd) } == true
    }
    /**
     * Reads vpnActive directly, without taking the lock.
     */
    val tunnelEstablished: Boolean get() = VpnSessionManager.vpnActive
    @JvmName("replaceConnectedTransport\$app_release")
    internal suspend fun replaceConnectedTransport(
      expected: TransportProbeSession,
      reason: ProbePath,
      fromVariant: TransportVariant,
      toVariant: TransportVariant,
      isCurrent: () -> Boolean,
    ) = withContext(Dispatchers.IO) {
      // The revision check runs on the IO dispatcher and without the lock, before the replacement
      // starts.
      if (!userIntent.matches(expected.intent, true)) throw VpnSupersededException(null)
      NativeTransportReplacer(expected, reason, fromVariant, toVariant, isCurrent).replace()
    }
    @JvmName("admitOperationIntent\$app_release")
    internal fun admitOperationIntent(expectedEnabled: Boolean?, expectedRevision: String?, forceStart: Boolean) =
      synchronized(VpnSessionManager.lock) {
        // When forceStart is set, the intent is bumped to enabled. Otherwise the call requires a
        // non-empty revision equal to the current one and, if expectedEnabled is given, a matching
        // enabled state. It returns the snapshot it admitted.
        when {
          forceStart -> requestIntentCore(true, BarkModeStore.selected, null)
          expectedRevision.isNullOrEmpty() || userIntent.snapshot.revision != expectedRevision ||
            (expectedEnabled != null && userIntent.snapshot.desiredEnabled != expectedEnabled) ->
            throw VpnSupersededException(null)
        }
        userIntent.snapshot
      }
    @JvmName("isStartReserved\$app_release")
    internal fun isStartReserved(request: String) = synchronized(VpnSessionManager.lock) {
      // Reports true only while the reservation still exists and its recorded revision is the
      // current enabled intent.
      synchronized(VpnSessionManager.startFlags) { VpnSessionManager.startFlags.reserved.containsKey(request) } &&
        userIntent.matches(VpnSessionManager.registry[request], true)
    }
    @JvmName("restartForIntent\$app_release")
    internal fun restartForIntent(intentRevision: String) = synchronized(VpnSessionManager.lock) {
      // Restarts only while the "flutter.started_by_user" preference is set; launchService sets
      // that preference, and stopAllOwned clears it.
      if (userIntent.matches(intentRevision, true) && AppPreferences.preferences.getBoolean("flutter.started_by_user", false)) {
        startForIntent(intentRevision)
        true
      } else false
    }
    @JvmName("intentMatches\$app_release")
    internal fun intentMatches(intentRevision: String?, enabled: Boolean) = synchronized(VpnSessionManager.lock) { userIntent.matches(intentRevision, enabled) }
    @JvmName("withCurrentIntent\$app_release")
    internal fun <T> withCurrentIntent(revision: String, enabled: Boolean, action: () -> T): T = synchronized(VpnSessionManager.lock) {
      // action runs while the lock is held, so the intent cannot change while it runs.
      if (!userIntent.matches(revision, enabled)) throw VpnSupersededException(null)
      action()
    }
  }
}
