package app.update

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.FileProvider
import app.bridge2.MultiAdapter
import com.zenbefen.zenbefen.MainActivity
import kotlinx.coroutines.withContext

/**
 * Any exception, including a missing argument, is answered as UPDATE_REJECTED and is never
 * rethrown.
 */
suspend fun installUpdateCoroutine(
    call: G3.m_2,
    activityRef: MultiAdapter,
    manager: PackageManager,
    result: F3.o_2,
) {
    val activity = activityRef.delegate as MainActivity
    try {
        val codeArgument: Any? = call.a("code")
        val code = (codeArgument!! as Number).toLong()
        val sha256Argument: Any? = call.a("sha256")
        val sha256 = sha256Argument!! as String
        val apk = UpdateManager.resolveApkFile(activity, code, sha256)
        // Preparation finishes before the permission check, so it runs even when the answer is
        // permission_required.
        withContext(x4.e_2.S) { prepareInstall(activityRef, apk, code, sha256) }
        // On API 26 and above, without install permission nothing is opened.
        if (Build.VERSION.SDK_INT >= 26 && !manager.canRequestPackageInstalls()) {
            result.b("permission_required")
            return
        }
        // The URI authority is the package name plus ".updates".
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.updates", apk)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
        )
        result.b("opened")
    } catch (_: Exception) {
        result.a("UPDATE_REJECTED", "Обновление не прошло проверку или установка недоступна", null)
    }
}
