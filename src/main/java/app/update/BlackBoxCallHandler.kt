/*
 * Serves one Flutter method-channel call for the black-box feature by dispatching on the method
 * name, doing storage work on the IO dispatcher and answering through the supplied result. Every
 * call first prepares the controller's store. The "enableNotifications" branch captures the
 * notification epoch and compares its own token with the controller's lastSeen after each
 * suspending step, so a newer call or an epoch change makes it answer false instead of acting.
 * Cancellation and other failures are turned into a "BLACK_BOX_UNAVAILABLE" error; other failures
 * also stop the notification service.
 */
package app.update

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withResumed
import app.core.BarkNotifications
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.Continuation
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles one channel call; token marks this call so it can detect being superseded. It is the
 * block that DispatchHandler launches on the activity's lifecycle scope.
 */
class BlackBoxCallHandler(
    private val call: MethodCall,
    private val result: MethodChannel.Result,
    private val owner: BlackBoxController,
    private val token: Long,
) : suspend (CoroutineScope) -> Unit {
    // The form the launching code builds: the completion is supplied by the launch itself.
    constructor(
        call: MethodCall,
        result: MethodChannel.Result,
        owner: BlackBoxController,
        token: Long,
        @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
    ) : this(call, result, owner, token)

    /**
     * The scope argument is ignored; the work runs in whatever coroutine the launch provides.
     */
    override suspend fun invoke(scope: CoroutineScope) = invoke()

    suspend operator fun invoke() {
        try {
            // Runs before the dispatch, so even an unknown method name waits for the store to be
            // prepared.
            withContext(Dispatchers.IO) { owner.store.prepare() }
            when (call.method) {
                "load" -> result.success(withContext(Dispatchers.IO) { owner.load() })
                "save" -> {
                    val credentials = BlackBoxController.readCredentials(call)
                    withContext(Dispatchers.IO) { owner.save(credentials) }
                    result.success(null)
                }
                "retire" -> {
                    val credentials = BlackBoxController.readCredentials(call)
                    withContext(Dispatchers.IO) { owner.retire(credentials) }
                    // A null load after retiring means no credentials remain, which is the
                    // condition checked below.
                    val remaining = withContext(Dispatchers.IO) { owner.load() }
                    // Nothing is left to watch: stop the notification service.
                    if (remaining == null) {
                        BarkNotifications.advanceEpochAndStop(owner.activity)
                    }
                    result.success(null)
                }
                "deviceIdentity" -> result.success(withContext(Dispatchers.IO) { owner.store.deviceIdentity() })
                "pendingRevocations" -> result.success(withContext(Dispatchers.IO) { owner.pendingRevocations() })
                "acknowledgeRevocation" -> {
                    val credentials = BlackBoxController.readCredentials(call)
                    withContext(Dispatchers.IO) { owner.acknowledgeRevocation(credentials) }
                    result.success(null)
                }
                "enableNotifications" -> {
                    val credentials = BlackBoxController.readCredentials(call)
                    // Snapshot taken before any suspension; each later comparison against the live
                    // epoch tells whether the service was stopped or restarted while this call was
                    // waiting.
                    val epoch = BarkNotifications.getBarkEpoch()
                    val requestPermission =
                        call.argument<Boolean>("requestPermission") == true
                    // Only credentials whose build equals this exact value continue; anything else
                    // answers false without touching storage.
                    if (credentials.build != "1.6.1+161") {
                        result.success(false)
                        return
                    }
                    val stored = withContext(Dispatchers.IO) { owner.loadCurrent() }
                    if (!credentials.sameAs(stored)) {
                        result.success(false)
                        return
                    }
                    if (requestPermission) {
                        // Asking for permission suspends until the activity is resumed. Without a
                        // request, a null stored consent ends the call with false.
                        owner.activity.lifecycle.withResumed {}
                    } else if (withContext(Dispatchers.IO) { owner.notificationConsent() } == null) {
                        result.success(false)
                        return
                    }
                    // Bail out if a newer call or epoch took over meanwhile.
                    if (token != owner.lastSeen || epoch != BarkNotifications.getBarkEpoch()) {
                        result.success(false)
                        return
                    }
                    // The permission step can suspend, so the token and epoch are checked both
                    // before and after it.
                    val granted = owner.activity.ensureNotificationPermission(requestPermission)
                    if (token != owner.lastSeen || epoch != BarkNotifications.getBarkEpoch()) {
                        result.success(false)
                        return
                    }
                    val ready = granted &&
                        BarkNotifications.areNotificationsAllowed(owner.activity) &&
                        withContext(Dispatchers.IO) { owner.enableNotifications(credentials) }
                    // A newer call owns the state now; this one leaves storage as it is and
                    // answers false.
                    if (token != owner.lastSeen) {
                        result.success(false)
                        return
                    }
                    // The epoch moved while enabling, so a flag just written is cleared again for
                    // these credentials; if enabling did not succeed there is nothing to undo.
                    if (epoch != BarkNotifications.getBarkEpoch()) {
                        if (ready) {
                            withContext(Dispatchers.IO) { owner.store.setNotificationsIfCurrent(credentials, false) }
                        }
                        result.success(false)
                        return
                    }
                    // Reached with the epoch unchanged, so this call still owns the service and
                    // stops it itself.
                    if (!ready) {
                        BarkNotifications.advanceEpochAndStop(owner.activity)
                        withContext(Dispatchers.IO) { owner.store.setNotificationsIfCurrent(credentials, false) }
                        result.success(false)
                        return
                    }
                    try {
                        var started = false
                        // At most one start attempt. Each pass waits for the resumed state,
                        // reloads the target and checks it. If the activity left RESUMED after
                        // that wait, the loop goes back to wait again, ending only when the token
                        // or epoch changes. Otherwise it breaks, and started stays false when any
                        // check failed.
                        while (token == owner.lastSeen &&
                            epoch == BarkNotifications.getBarkEpoch()
                        ) {
                            owner.activity.lifecycle.withResumed {}
                            val target = withContext(Dispatchers.IO) { owner.loadNotificationTarget() }
                            if (token == owner.lastSeen &&
                                credentials.sameAs(target?.first as Credentials?) &&
                                BarkNotifications.areNotificationsAllowed(owner.activity)
                            ) {
                                // The activity may have left the foreground meanwhile; wait again.
                                if (!owner.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                    continue
                                }
                                started = BarkNotifications.startServiceForEpoch(owner.activity, epoch)
                            }
                            break
                        }
                        result.success(started)
                    } catch (e: CancellationException) {
                        result.success(false)
                    } catch (e: Exception) {
                        // Cleanup only while this call is still the current one, so a failure here
                        // cannot stop a service started by a newer call or epoch.
                        if (token == owner.lastSeen && epoch == BarkNotifications.getBarkEpoch()) {
                            BarkNotifications.advanceEpochAndStop(owner.activity)
                            withContext(Dispatchers.IO) { owner.store.setNotificationsIfCurrent(credentials, false) }
                        }
                        result.success(false)
                    }
                }
                "disableNotifications" -> {
                    // Advancing the epoch first makes any enable call still in flight see a
                    // changed epoch and answer false.
                    BarkNotifications.advanceEpochAndStop(owner.activity)
                    withContext(Dispatchers.IO) { owner.disableNotifications() }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: CancellationException) {
            // Cancellation leaves the notification service as it is and only reports the error.
            result.error(
                "BLACK_BOX_UNAVAILABLE",
                "Чёрный ящик временно недоступен",
                null,
            )
        } catch (e: Exception) {
            // Any other failure stops the service and advances the epoch before reporting, so a
            // half-finished call leaves no service running.
            BarkNotifications.advanceEpochAndStop(owner.activity)
            result.error(
                "BLACK_BOX_UNAVAILABLE",
                "Чёрный ящик временно недоступен",
                null,
            )
        }
    }
}
