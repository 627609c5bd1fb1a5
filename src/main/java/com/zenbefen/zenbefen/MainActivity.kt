/*
 * Hosts the Flutter engine and connects Dart channels to native handlers, registering method
 * channels, event channels and plugins when the engine is configured. It also coordinates VPN
 * service starts requested from Dart. startService reserves a start with BoxService and records it
 * as activeStart. It may then wait on the notification prompt before running the start body on the
 * IO dispatcher, while the caller awaits the reservation's deferred result. Lifecycle callbacks
 * pass foreground state to the home-network and mobility monitors. onDestroy releases the
 * reservation, completes pending deferreds with false and unbinds the service client.
 */
package com.zenbefen.zenbefen

import android.Manifest.permission
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import badge.AppUpdateBadgeHandler
import platform.channel.DispatchHandler as SharedCallbacks
import com.zenbefen.zenbefen.bg.BoxService
import connection.ServiceCallback
import app.service.ServiceClient
import com.zenbefen.zenbefen.constant.Alert
import com.zenbefen.zenbefen.constant.Status
import events.StreamHandlers
import app.bridge.DispatchHandler as BoundHandler
import handlers.BoundTask
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import app.update.ModePicker
import app.update.ModePopup
import java.lang.ref.WeakReference
import java.util.LinkedList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.update.MainActivityHandler as ActivityCallbacks
import app.update.BlackBoxController as BlackBox
import platform.Callbacks
import platform.EventsPlugin
import app.update.DeferredNotifyTask as ForegroundTask
import app.update.HomeNetworkMonitor as HomeNetwork
import app.update.PersonalAccessStore as LocalAccess
import app.update.ServiceLogsPlugin as LogsPlugin
import app.update.MobilityMonitor as Mobility
import platform.NetworkCallbacks
import platform.PlatformTask
import app.update.ServiceEvent
import app.update.StartVpnTask
import platform.StartCallback
import platform.StartConflictException
import app.update.PendingServiceStart as StartRequest
import platform.StatsPlugin
import platform.TransportQuality
import app.update.VpnMethodHandler as VpnPlugin
import support.Connectivity
import app.core.HapticFeedbackHandler as Haptics
import app.bridge2.MultiAdapter as UpdatesBridge

class MainActivity : FlutterFragmentActivity(), ServiceCallback {
    /**
     * One deferred is shared by every concurrent ensureNotificationPermission caller.
     * settingsLauncher completes it with the prompt's answer, or onDestroy completes it with
     * false.
     */
    var pendingPermission: CompletableDeferred<Boolean>? = null

    // The start reservation currently awaited by the Dart side.
    @Volatile
    var activeStart: StartRequest? = null
    /**
     * Id of the reservation made by startService. onDestroy cancels it in BoxService if it is
     * still set.
     */
    @JvmField
    var reservedStartId: String? = null
    /**
     * A start parked while startService's POST_NOTIFICATIONS prompt is open. While it is non-null,
     * a new startService call with no active start returns false.
     */
    var pendingNotificationStart: StartRequest? = null
    /**
     * While non-null, startService refuses a fresh start in the same way as for
     * pendingNotificationStart.
     */
    @JvmField
    var pendingStartRetry: StartRequest? = null
    /**
     * Receives this activity in both argument positions, and the activity implements
     * ServiceCallback. It is bound in configureFlutterEngine and unbound in onDestroy.
     */
    val lifecycleBridge = ServiceClient(this, this)
    val modePickerHandler = ModePicker(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // Set before any channel is created, so handlers that reach the companion find this
        // activity. onDestroy clears it only if it still points here.
        instance = this
        BarkSystemControl.register(flutterEngine)

        val messenger: BinaryMessenger = flutterEngine.dartExecutor.binaryMessenger
        MethodChannel(messenger, "app.example.vpn/device-diagnostics").setMethodCallHandler(
            ActivityCallbacks(this, 0),
        )

        val updatesChannel = UpdatesBridge()
        updatesChannel.delegate = this
        MethodChannel(messenger, "app.example.vpn/updates").setMethodCallHandler(BoundHandler(13, updatesChannel))
        MethodChannel(messenger, "app.example.vpn/app_update_badge").setMethodCallHandler(
            AppUpdateBadgeHandler(applicationContext),
        )
        MethodChannel(messenger, "app.example.vpn/haptics").setMethodCallHandler(BoundHandler(11, Haptics(this)))
        EventChannel(messenger, "app.example.vpn/transport-quality-network").setStreamHandler(
            StreamHandlers(12),
        )
        MethodChannel(messenger, "app.example.vpn/transport-quality").setMethodCallHandler(
            SharedCallbacks(6),
        )
        // The default-network callback and the sampling task are registered once per process.
        if (!TransportQuality.callbackRegistered) {
            // The flag is raised before registering, so a later engine configuration in the same
            // process skips the whole block.
            TransportQuality.callbackRegistered = true
            // Seeds the current state before the callback starts delivering changes.
            TransportQuality.networkState = TransportQuality.readNetworkState()
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            Connectivity.manager().registerNetworkCallback(
                request,
                NetworkCallbacks(2),
            )
            // Samples every 250 ms after a 250 ms initial delay. Fixed delay means a slow run
            // pushes the next one back instead of overlapping it.
            TransportQuality.executor.scheduleWithFixedDelay(
                PlatformTask(13),
                250L,
                250L,
                TimeUnit.MILLISECONDS,
            )
        }
        val accessChannel =
            MethodChannel(messenger, "app.example.vpn/access")
        val access = LocalAccess(applicationContext)
        accessChannel.setMethodCallHandler(BoundHandler(9, access))
        Mobility.appContext = applicationContext
        // A weak reference lets the long-lived monitor hold this activity without keeping a
        // destroyed one alive. onPause and onResume refresh it.
        Mobility.activityRef = WeakReference(this)
        MethodChannel(messenger, "app.example.vpn/mobility").setMethodCallHandler(
            SharedCallbacks(4),
        )
        // Runs only after appContext and activityRef are set above.
        Mobility.ensureStarted()
        MethodChannel(messenger, "app.example.vpn/home-network").setMethodCallHandler(
            ActivityCallbacks(this, 1),
        )
        // The first read of the lazy holder creates the value here.
        val blackBox = boxStateHolder.value as BlackBox
        // Both flags are cleared before the new channel and handler are attached and the launch
        // intent is handled.
        blackBox.channelReady = false
        blackBox.openSent = false
        val startupDiagnostics = MethodChannel(messenger, "app.example.vpn/black_box")
        startupDiagnostics.setMethodCallHandler(BoundHandler(10, blackBox))
        blackBox.channel = startupDiagnostics
        // Handles the intent that created the activity. onNewIntent handles intents that arrive
        // later.
        blackBox.handleIntent(intent)
        intent?.getStringExtra("bark_home_visit")?.let { value ->
            // The extra is consumed once so a recreated activity does not deliver it again.
            intent.removeExtra("bark_home_visit")
            // The value is processed on the home-network executor, off the main thread.
            HomeNetwork.executor.execute(BoundTask(this, 21, value))
        }
        MethodChannel(messenger, "app.example.vpn/mode-picker").setMethodCallHandler(
            BoundHandler(12, modePickerHandler),
        )
        // Paired with unbind in onDestroy.
        lifecycleBridge.bind()
        // Receives lifecycleScope, so coroutines it launches there are cancelled when the activity
        // is destroyed.
        val vpnHandler = VpnPlugin(lifecycleScope)
        flutterEngine.plugins.add(vpnHandler)
        flutterEngine.plugins.add(EventsPlugin())
        flutterEngine.plugins.add(LogsPlugin())
        flutterEngine.plugins.add(StatsPlugin())
    }

    /**
     * Releases state in order. Permission waiters get false, the popup closes, and the reservation
     * is cancelled. Completing activeStart's result lets a suspended startService return false and
     * run its finally. The service is unbound last.
     */
    override fun onDestroy() {
        pendingPermission?.complete(false)
        BarkSystemControl.detach()
        (modePickerHandler.current as ModePopup?)?.dismiss()
        modePickerHandler.current = null
        reservedStartId?.let { BoxService.cancelStart(it) }
        reservedStartId = null
        activeStart?.result?.complete(false)
        lifecycleBridge.unbind()
        super.onDestroy()
        // Another activity may already have set instance, so only this one's own reference is
        // cleared.
        if (instance === this) instance = null
    }

    /**
     * Handles intents for an already running instance the same way as the launch intent, including
     * consuming the home-visit extra once.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        (boxStateHolder.value as BlackBox).handleIntent(intent)
        intent.getStringExtra("bark_home_visit")?.let { value ->
            intent.removeExtra("bark_home_visit")
            HomeNetwork.executor.execute(BoundTask(this, 21, value))
        }
    }

    /**
     * Mirrors onResume, marking the app as background for both monitors and BarkSystemControl.
     */
    override fun onPause() {
        HomeNetwork.foreground.set(false)
        Mobility.activityRef = WeakReference(this)
        Mobility.executor.execute(ForegroundTask(false))
        BarkSystemControl.onForeground(false)
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Request code of the mobility permission prompt.
        if (requestCode != 23971) return
        // The in-flight flag is cleared before queuing the follow-up task on the mobility
        // executor.
        Mobility.permissionRequestInFlight = false
        Mobility.executor.execute(PlatformTask(7))
    }

    override fun onResume() {
        super.onResume()
        HomeNetwork.foreground.set(true)
        BarkSystemControl.onForeground(true)
        Mobility.activityRef = WeakReference(this)
        Mobility.executor.execute(ForegroundTask(true))
    }

    /**
     * Lazy holder whose value is created on first read by the Callbacks initializer. Callers cast
     * it to BlackBox.
     */
    val boxStateHolder = lazy(Callbacks(7, this))
    /**
     * Starts at Stopped. postValue lets updates come from any thread and applies them on the main
     * thread.
     */
    val statusData = MutableLiveData(Status.Stopped)
    @JvmField
    val errorData = MutableLiveData<ServiceEvent?>(null)
    override fun onServiceStateChanged(status: Status) {
        statusData.postValue(status)
    }

    /**
     * Completing activeStart's result with false makes a waiting startService return false. The
     * error is then published with a Stopped status.
     */
    override fun onServiceAlert(type: Alert, message: String?) {
        activeStart?.result?.complete(false)
        errorData.postValue(ServiceEvent(Status.Stopped, type, message))
    }

    override fun onServiceWriteLog() {}

    val pendingEvents = LinkedList<ServiceEvent>()

    /**
     * All three must hold. For example, once onServiceAlert completes the result, or BoxService
     * drops the reservation, the start is no longer current.
     */
    fun isStartCurrent(start: StartRequest): Boolean =
        activeStart === start && !start.result.isCompleted && BoxService.isStartReserved(start.request)

    /**
     * Returns true below API 33 or when already granted. It returns false without prompting if
     * prompt is false or the activity is not resumed. Otherwise one system prompt is shown and
     * later callers await the same deferred. The finally clears the field only if it still holds
     * this request, so a newer request is never wiped, including on cancellation.
     */
    suspend fun ensureNotificationPermission(prompt: Boolean): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(this, permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) return true
        if (!prompt || !lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return false
        val pendingPermission = pendingPermission
        return when (pendingPermission) {
            null -> {
                val request = CompletableDeferred<Boolean>()
                this.pendingPermission = request
                try {
                    settingsLauncher.launch(permission.POST_NOTIFICATIONS)
                    request.await()
                } finally {
                    if (this.pendingPermission === request) {
                        this.pendingPermission = null
                    }
                }
            }
            else -> pendingPermission.await()
        }
    }

    /**
     * Rechecks the start, so one cancelled or replaced while a prompt was open is not launched.
     */
    fun startServiceIfReady(start: StartRequest) {
        if (!isStartCurrent(start)) return
        lifecycleScope.launch(Dispatchers.IO) {
            // The start body (StartVpnTask): VPN consent through intentLauncher, then the reserved
            // start; a failure reaches Dart as the StartService alert.
            StartVpnTask(this@MainActivity, start)()
        }
    }

    /**
     * The grant result is ignored. The parked start continues whether notifications were allowed
     * or denied, and the slot is cleared.
     */
    val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted: Boolean? ->
            pendingNotificationStart?.also(::startServiceIfReady)
            pendingNotificationStart = null
        }
    val permissionRequestLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission(), SharedCallbacks(7))

    /**
     * Returns the reservation's result. With no active start, a null id becomes
     * BoxService.requestIntent(true, BarkModeStore.selected) and a new reservation is made. With
     * an active start, a matching request joins it and awaits the same result.
     */
    @Throws(StartConflictException::class)
    suspend fun startService(id: String?, dispatch: StartCallback): Boolean {
        return when (val active = activeStart) {
            null -> {
                // A start that still waits for the notification prompt keeps the only reservation.
                if (pendingNotificationStart != null || pendingStartRetry != null) return false
                val intent = id
                    ?: BoxService.requestIntent(
                        true,
                        BarkModeStore.selected,
                    )
                val reservation = CompletableDeferred<Boolean>()
                // The callback completes the reservation deferred that this call awaits below.
                val reservedId = BoxService.reserveStart(intent, Callbacks(8, reservation)::invoke)
                val state = StartRequest(reservedId, reservation, intent).also {
                    activeStart = it
                    reservedStartId = it.request
                }
                try {
                    // Dart receives the request id before the start is launched. If dispatch
                    // throws, the finally still releases the reservation.
                    dispatch(state.request)
                    if (isStartCurrent(state)) {
                        // On API 33 and above with notifications disabled, the start is parked and
                        // resumed by permissionLauncher. Otherwise it starts at once.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            !(Application.notificationManager.value as NotificationManager).areNotificationsEnabled()
                        ) {
                            pendingNotificationStart = state
                            permissionLauncher.launch(permission.POST_NOTIFICATIONS)
                        } else {
                            startServiceIfReady(state)
                        }
                    }
                    reservation.await()
                } finally {
                    // Cancels the reservation if BoxService still holds it. activeStart is cleared
                    // only if it still refers to this start.
                    if (BoxService.isStartReserved(state.request)) BoxService.cancelStart(state.request)
                    if (activeStart === state) activeStart = null
                }
            }
            else -> {
                // A running start is only joined when it was made for the same intent.
                // A different explicit intent, or an active intent that no longer matches, is a
                // conflict rather than a join.
                if ((id != null && id != active.intentRevision) ||
                    !BoxService.intentMatches(active.intentRevision, true)
                ) {
                    throw StartConflictException(null)
                }
                dispatch(active.request)
                active.result.await()
            }
        }
    }
    /**
     * Completes the shared pendingPermission deferred with whether the permission was granted.
     */
    val settingsLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) {
            pendingPermission?.complete(true)
        } else {
            pendingPermission?.complete(false)
        }
    }

    /**
     * Used by the start body for VPN consent. Results are handled by ActivityCallbacks(this,
     * 4).onActivityResult.
     */
    @JvmField
    val intentLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        ActivityCallbacks(this, 4)::onActivityResult,
    )

    companion object {
        // Set in configureFlutterEngine and cleared in onDestroy only if it still refers to the
        // destroyed activity.
        @JvmField
        var instance: MainActivity? = null
    }
}
