package app.update

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import app.bridge2.MultiAdapter
import com.zenbefen.zenbefen.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

/**
 * Any exception, including a missing argument, is answered as UPDATE_REJECTED and is never
 * rethrown.
 */
suspend fun installUpdateCoroutine(
    call: MethodCall,
    activityRef: MultiAdapter,
    manager: PackageManager,
    result: MethodChannel.Result,
) {
    val activity = activityRef.delegate as MainActivity
    try {
        val codeArgument: Any? = call.argument("code")
        val code = (codeArgument!! as Number).toLong()
        val sha256Argument: Any? = call.argument("sha256")
        val sha256 = sha256Argument!! as String
        val apk = UpdateManager.instance.resolveApkFile(activity, code, sha256)
        // Preparation finishes before the permission check, so it runs even when the answer is
        // permission_required.
        withContext(Dispatchers.IO) { prepareInstall(activityRef, apk, code, sha256) }
        // On API 26 and above, without install permission nothing is opened.
        if (Build.VERSION.SDK_INT >= 26 && !manager.canRequestPackageInstalls()) {
            result.success("permission_required")
            return
        }
        // The URI authority is the package name plus ".updates".
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        result.success("opened")
    } catch (_: Exception) {
        result.error("UPDATE_REJECTED", "Обновление не прошло проверку или установка недоступна", null)
    }
}

/**
 * Checks the APK before it is opened: DownloadReleaseJob is the compiled suspend body that runs
 * ApkVerifier for this code and digest, started here as a suspend block.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun prepareInstall(activityRef: MultiAdapter, apk: File, code: Long, sha256: String) {
    coroutineScope(DownloadReleaseJob(activityRef, apk, code, sha256, null) as suspend CoroutineScope.() -> Unit)
}

/**
 * The "install" call of the updates channel as a block to launch (the channel handler builds it
 * with a null completion, as the compiled coroutine was built): it runs installUpdateCoroutine.
 */
class InstallUpdateCoroutine(
    private val call: MethodCall,
    private val activityRef: MultiAdapter,
    private val manager: PackageManager,
    private val result: MethodChannel.Result,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        installUpdateCoroutine(call, activityRef, manager, result)
    }
}
