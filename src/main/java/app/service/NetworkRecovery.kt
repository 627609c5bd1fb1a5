/*
 * Runs up to three restore steps in order and reports whether all the needed ones succeeded. Two
 * flags, set from quirks in the constructor, decide whether the second and third steps run. Each
 * flag clears once its step succeeds. A later call therefore retries only the optional steps that
 * failed, while the primary step runs every time.
 */
package app.service

import androidx.camera.core.impl.Quirks
import androidx.camera.camera2.internal.compat.quirk.CaptureIntentPreviewQuirk
import androidx.camera.camera2.internal.compat.quirk.CrashWhenTakingPhotoWithAutoFlashAEModeQuirk
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailWithAutoFlashQuirk
import androidx.camera.camera2.internal.compat.quirk.ImageCaptureFailedForVideoSnapshotQuirk
import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks
import kotlin.coroutines.cancellation.CancellationException

class NetworkRecovery() {
    @JvmField
    var captureWorkaround = false

    @JvmField
    var snapshotWorkaround = false

    constructor(quirks: Quirks, initialAttempts: Int) : this() {
        // Only an initialAttempts of 2 checks the preview quirk workarounds. Any other value, for
        // example 0 or 3, checks the auto-flash capture quirk instead.
        captureWorkaround = when (initialAttempts) {
            2 -> quirks.getAll(CaptureIntentPreviewQuirk::class.java).any { it.workaroundByCaptureIntentPreview() }
            else -> quirks.contains(ImageCaptureFailWithAutoFlashQuirk::class.java)
        }
        snapshotWorkaround = when (initialAttempts) {
            2 -> quirks.contains(ImageCaptureFailedForVideoSnapshotQuirk::class.java)
            else -> DeviceQuirks.get(CrashWhenTakingPhotoWithAutoFlashAEModeQuirk::class.java) != null
        }
    }

    suspend fun runFallbackChain(
        restorePrimary: () -> Unit,
        restoreSecondary: () -> Unit,
        retryToken: suspend () -> Unit,
        fail: (String) -> Unit,
    ): Boolean {
        var ok = true
        try {
            restorePrimary.invoke()
        } catch (e: Exception) {
            fail.invoke("tunnel")
            // A failed primary restore still lets the later steps run; it only forces the result
            // to false.
            ok = false
        }
        if (captureWorkaround) {
            try {
                restoreSecondary.invoke()
                captureWorkaround = false
            } catch (e: Exception) {
                fail.invoke("core")
            }
        }
        if (snapshotWorkaround) {
            try {
                retryToken.invoke()
                snapshotWorkaround = false
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                fail.invoke("network")
            }
        }
        // For example, if the primary step succeeds but restoreSecondary throws, captureWorkaround
        // stays true and the result is false.
        return ok && !captureWorkaround && !snapshotWorkaround
    }
}
