package app.update

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.withResumed
import com.zenbefen.zenbefen.BarkBlackBoxService
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Handles one channel call; token marks this call so it can detect being superseded.
 */
class BlackBoxCallHandler(
    private val call: MethodCall,
    private val result: MethodChannel.Result,
    private val owner: BlackBoxController,
    private val token: Long,
) {
    suspend operator fun invoke() {
        try {
            // Runs before every method; if it throws, the generic catch stops the service.
            withContext(Dispatchers.IO) { owner.store.prepare() }
            when (call.method) {
                "load" -> result.success(withContext(Dispatchers.IO) { owner.store.load() })
                "save" -> {
                    val credentials = owner.credentialsFrom(call)
                    withContext(Dispatchers.IO) { owner.store.save(credentials) }
                    result.success(null)
                }
                "retire" -> {
                    val credentials = owner.credentialsFrom(call)
                    withContext(Dispatchers.IO) { owner.retire(credentials) }
                    val remaining = withContext(Dispatchers.IO) { owner.store.load() }
                    // Nothing is left to watch: stop the notification service.
                    if (remaining == null) {
                        BarkBlackBoxService.advanceEpochAndStop(owner.activity)
                    }
                    result.success(null)
                }
                "deviceIdentity" -> result.success(withContext(Dispatchers.IO) { owner.store.deviceIdentity() })
                "pendingRevocations" -> result.success(withContext(Dispatchers.IO) { owner.store.pendingRevocations() })
                "acknowledgeRevocation" -> {
                    val credentials = owner.credentialsFrom(call)
                    withContext(Dispatchers.IO) { owner.acknowledgeRevocation(credentials) }
                    result.success(null)
                }
                "enableNotifications" -> {
                    val credentials = owner.credentialsFrom(call)
                    // The epoch is captured before any suspension so every later check can tell
                    // whether a stop happened in between.
                    val epoch = BarkBlackBoxService.getBarkEpoch()
                    val requestPermission =
                        call.argument<Boolean>("requestPermission") == true
                    // Any other build value resolves false before the store is read.
                    if (credentials.build != "1.6.1+161") {
                        result.success(false)
                        return
                    }
                    val stored = withContext(Dispatchers.IO) { owner.store.load() }
                    if (!credentials.matches(stored)) {
                        result.success(false)
                        return
                    }
                    if (requestPermission) {
                        // With a permission request, wait until the activity is resumed so a
                        // prompt can show; without one, stored consent is required instead.
                        owner.activity.lifecycle.withResumed {}
                    } else if (withContext(Dispatchers.IO) { owner.store.notificationConsent() } == null) {
                        result.success(false)
                        return
                    }
                    // Bail out if a newer call or epoch took over meanwhile.
                    if (token != owner.currentToken || epoch != BarkBlackBoxService.getBarkEpoch()) {
                        result.success(false)
                        return
                    }
                    val granted = owner.activity.ensureNotificationPermission(requestPermission)
                    // The permission step may suspend, so ownership is checked again.
                    if (token != owner.currentToken || epoch != BarkBlackBoxService.getBarkEpoch()) {
                        result.success(false)
                        return
                    }
                    val ready = granted &&
                        BarkBlackBoxService.canNotify(owner.activity) &&
                        withContext(Dispatchers.IO) { owner.enableNotifications(credentials) }
                    // A newer call owns the state now; nothing is reverted here so its work is not
                    // undone.
                    if (token != owner.currentToken) {
                        result.success(false)
                        return
                    }
                    // Enabling succeeded but the epoch moved on, meaning a stop or disable ran
                    // meanwhile, so the enabled state is rolled back rather than left without a
                    // running service.
                    if (epoch != BarkBlackBoxService.getBarkEpoch()) {
                        if (ready) {
                            withContext(Dispatchers.IO) { owner.revertNotifications(credentials) }
                        }
                        result.success(false)
                        return
                    }
                    if (!ready) {
                        BarkBlackBoxService.advanceEpochAndStop(owner.activity)
                        withContext(Dispatchers.IO) { owner.markNotificationsDisabled(credentials) }
                        result.success(false)
                        return
                    }
                    try {
                        var started = false
                        // Each pass waits for RESUMED, then rechecks the stored target and notify
                        // ability; starting happens at most once and only while still resumed.
                        while (token == owner.currentToken &&
                            epoch == BarkBlackBoxService.getBarkEpoch()
                        ) {
                            owner.activity.lifecycle.withResumed {}
                            val target = withContext(Dispatchers.IO) { owner.store.loadNotificationTarget() }
                            if (token == owner.currentToken &&
                                credentials.matches(target?.first) &&
                                BarkBlackBoxService.canNotify(owner.activity)
                            ) {
                                // The activity may have left the foreground meanwhile; wait again.
                                if (!owner.activity.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                                    continue
                                }
                                started = BarkBlackBoxService.startForEpoch(owner.activity, epoch)
                            }
                            break
                        }
                        result.success(started)
                    } catch (e: CancellationException) {
                        result.success(false)
                    } catch (e: Exception) {
                        // Only a call that still holds both the current token and epoch tears
                        // down; otherwise a newer call's service and state would be undone.
                        if (token == owner.currentToken && epoch == BarkBlackBoxService.getBarkEpoch()) {
                            BarkBlackBoxService.advanceEpochAndStop(owner.activity)
                            withContext(Dispatchers.IO) { owner.revertNotifications(credentials) }
                        }
                        result.success(false)
                    }
                }
                "disableNotifications" -> {
                    BarkBlackBoxService.advanceEpochAndStop(owner.activity)
                    withContext(Dispatchers.IO) { owner.disableNotifications() }
                    result.success(null)
                }
                else -> result.notImplemented()
            }
        } catch (e: CancellationException) {
            result.error(
                "BLACK_BOX_UNAVAILABLE",
                "Чёрный ящик временно недоступен",
                null,
            )
        } catch (e: Exception) {
            BarkBlackBoxService.advanceEpochAndStop(owner.activity)
            result.error(
                "BLACK_BOX_UNAVAILABLE",
                "Чёрный ящик временно недоступен",
                null,
            )
        }
    }
}
