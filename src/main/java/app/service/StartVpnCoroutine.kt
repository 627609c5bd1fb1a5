/*
 * Runs one start generation of a VPN session, from claiming the session guard to handing the
 * chosen configuration to the session-started step. The work runs under the shared scheduler
 * mutex. If another manager holds the session guard, the loop releases the mutex, waits 100 ms and
 * tries again. Inside, it picks the configuration file, prepares the native core, and in fallback
 * mode pushes cached settings and starts the core over gRPC. It then runs the session-started step
 * on the main dispatcher. Any exception stops the VPN, but only while this generation is still the
 * active one.
 */
package app.service

import com.zenbefen.zenbefen.constant.Alert
import app.grpc.GrpcClients
import app.update.AppPreferences
import com.zenbefen.core.api.v2.hcore.ChangeZenbefenSettingsRequest
import com.zenbefen.core.api.v2.hcore.CoreClient
import com.zenbefen.core.api.v2.hcore.CoreStates
import com.zenbefen.core.api.v2.hcore.MessageType
import com.zenbefen.core.api.v2.hcore.StartRequest
import com.zenbefen.core.libbox.Libbox
import com.zenbefen.core.libbox.PlatformInterface
import com.zenbefen.core.mobile.Mobile
import com.zenbefen.core.mobile.SetupOptions
import com.zenbefen.zenbefen.BarkModeStore
import com.zenbefen.zenbefen.bg.BoxService
import com.zenbefen.zenbefen.bg.VPNService
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * A mutable holder, so the busy result set inside the synchronized block can be read after the
 * mutex is released to decide whether to retry.
 */
private class GuardState { var busy = false }

/**
 * A mutable holder for the owned config, which a later step can clear before it is passed to
 * startService.
 */
private class ConfigHolder { var config: ActiveOwnedConfig? = null }

internal suspend fun VpnSessionManager.startVpnCoroutine(profileKey: Long, fallback: Boolean) {
    while (true) {
        val guard = GuardState()
        VpnSessionManager.scheduler.withLock {
            // A superseded generation gives up for good instead of retrying.
            if (!startState.isActiveGeneration(profileKey)) return
            synchronized(VpnSessionManager.sessionGuard) {
                val owner = VpnSessionManager.sessionGuard.owner
                if (owner == null || owner === this) {
                    VpnSessionManager.sessionGuard.owner = this
                } else {
                    guard.busy = true
                }
            }
            // Another session still owns the guard; retry after a short delay.
            if (guard.busy) return@withLock
            try {
                // Only fallback starts pick a mode. With fallback false, or no activeProfileId,
                // the mode is null. A profile with no stored mode throws, and the catch block
                // turns that into a stop.
                val mode = when {
                    !fallback -> null
                    else -> activeProfileId?.let {
                        BarkModeStore.mode(it) ?: throw IllegalStateException("Chosen VPN mode is unavailable")
                    }
                }
                // A mode's own file wins; otherwise the path saved in preferences is used.
                val configPath = mode?.let { BarkModeStore.file(it).path }
                    ?: AppPreferences.preferences.getString("flutter.active_config_path", "")!!
                // A blank path, or one that is not a regular file, ends the start through the
                // catch block.
                if (configPath.isBlank() || !File(configPath).isFile) {
                    throw IllegalArgumentException("Missing cached VPN configuration")
                }
                val config = ConfigHolder()
                // Without an activeProfileId the holder stays null, so startService receives no
                // owned config.
                activeProfileId?.let { profileId ->
                    config.config = BoxService.ownedConfig(profileId, File(configPath))
                }
                // Recording the chosen mode in preferences makes later non-fallback starts reuse
                // its file.
                if (mode != null) {
                    AppPreferences.setActiveConfigPath(configPath)
                    AppPreferences.setActiveProfileName(mode.name)
                    displayName = mode.name
                }
                Libbox.redirectStderr(File(AppPreferences.workingDir, "stderr.log").path)
                coreFlags.stderrRedirected = true
                CoreInit.awaitReady()
                // A checkpoint after waiting for the core, placed like the other checks after each
                // slow step.
                ensureNotCancelled(profileKey)
                // The memory limit is on unless the disable preference is true, which defaults to
                // false.
                Libbox.setMemoryLimit(!AppPreferences.preferences.getBoolean("flutter.disable_memory_limit", false))
                coreFlags.coreReady = true
                val options = SetupOptions()
                options.setBasePath(AppPreferences.preferences.getString("base_dir", "./")!!)
                options.setWorkingDir(AppPreferences.workingDir)
                options.setTempDir(AppPreferences.preferences.getString("tmp_dir", "./")!!)
                options.setFixAndroidStack(ApiLevelFlags.needsWorkaround)
                options.setMode(4L)
                // The core listens on loopback at the grpc_port preference, default 24878.
                options.setListen("127.0.0.1:" + AppPreferences.preferences.getInt("grpc_port", 24878))
                options.setSecret("")
                options.setDebug(AppPreferences.preferences.getBoolean("flutter.debug_mode", false))
                Mobile.setup(options, platformService as PlatformInterface)
                ensureNotCancelled(profileKey)
                if (fallback) {
                    // Push the cached settings to the native core and start it directly.
                    val client = GrpcClients.create(CoreClient::class)
                    val optionsJson = AppPreferences.preferences.getString("config_options_json", "")!!
                    if (optionsJson.isBlank()) {
                        throw IllegalStateException("Open Velora and connect once to prepare VPN settings")
                    }
                    val settings = JSONObject(optionsJson)
                    // opt yields null for a missing key, so a missing key and a non-Boolean value
                    // are both rejected here.
                    if (settings.opt("enable-tun") !is Boolean) {
                        throw IllegalArgumentException("Missing cached VPN mode setting")
                    }
                    // A VPNService host cannot run without a TUN interface, so TUN must be enabled
                    // in the cached settings.
                    if (service is VPNService && !settings.getBoolean("enable-tun")) {
                        throw IllegalArgumentException("Cached VPN settings do not enable TUN")
                    }
                    val settingsResponse = client.ChangeZenbefenSettings()
                        .executeBlocking(ChangeZenbefenSettingsRequest(optionsJson))
                    // Any message type other than EMPTY counts as a rejection.
                    if (settingsResponse.message_type != MessageType.EMPTY) {
                        throw IllegalStateException("Native core rejected cached VPN settings")
                    }
                    val startCall = client.Start()
                    val response = startCall.executeBlocking(
                        StartRequest(
                            config_path = configPath,
                            config_name = displayName,
                            disable_memory_limit = AppPreferences.preferences
                                .getBoolean("flutter.disable_memory_limit", false),
                        )
                    )
                    // The start succeeds only with state STARTED together with EMPTY or
                    // ALREADY_STARTED. For example, STARTED with ALREADY_STARTED passes, but the
                    // next check then clears the config.
                    if (response.core_state != CoreStates.STARTED ||
                        response.message_type !in listOf(MessageType.EMPTY, MessageType.ALREADY_STARTED)
                    ) {
                        throw IllegalStateException("Native VPN core rejected cached configuration")
                    }
                    if (response.message_type != MessageType.EMPTY) {
                        // An already-running core was not started with this config, so ownership
                        // of it is not taken.
                        config.config = null
                    }
                    if (service is VPNService) {
                        // Reads the descriptor under the manager's monitor, the same lock object
                        // used by synchronized(this).
                        val tunValid = synchronized(this) {
                            tunDescriptor?.fileDescriptor?.valid() == true
                        }
                        if (!tunValid || !BoxService.tunnelEstablished) {
                            throw IllegalStateException("Android VPN core started without establishing TUN")
                        }
                    }
                }
                ensureNotCancelled(profileKey)
                withContext(Dispatchers.Main) {
                    startService(profileKey, config.config)
                }
                ensureNotCancelled(profileKey)
                startFinalizer.complete()
            } catch (error: Exception) {
                // A start that has been superseded must not tear down the newer session.
                if (startState.isActiveGeneration(profileKey)) {
                    stopVpn(Alert.StartService, error.message)
                }
            }
            return
        }
        if (!guard.busy) return
        delay(100)
    }
}

/** The "session started" step (SessionStartedCoroutine) for this start generation. */
@Suppress("UNCHECKED_CAST")
private suspend fun VpnSessionManager.startService(profileKey: Long, config: ActiveOwnedConfig?) {
    // SessionStartedCoroutine takes the config through a Ref.ObjectRef and is invoked with a null
    // argument.
    val configRef = Ref.ObjectRef<ActiveOwnedConfig?>()
    configRef.element = config
    (SessionStartedCoroutine(this, profileKey, configRef, null) as suspend (Any?) -> Any?).invoke(null)
}

/** The start body VpnSessionManager.handleStartCommand launches for one start generation. */
class StartVpnCoroutine(
    private val manager: VpnSessionManager,
    private val profileKey: Long,
    private val fallback: Boolean,
) : suspend (CoroutineScope) -> Unit {
    /**
     * The scope is ignored; the work runs in the caller's coroutine.
     */
    override suspend fun invoke(scope: CoroutineScope) = start()

    suspend fun start() = manager.startVpnCoroutine(profileKey, fallback)
}
