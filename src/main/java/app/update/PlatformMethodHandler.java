/*
 * Dispatches a Flutter method call by comparing its name with each PlatformMethod's method string
 * in turn, answering through the given result and returning whether the name matched. Battery and
 * icon calls reply on the calling thread. The installed-packages call hands the result to an
 * InstalledAppsLoader launched in GlobalScope on the IO dispatcher and returns without answering
 * it here. Every branch reads the application context from Application.instance, so that must be
 * set before a call arrives.
 */
package app.update;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;

import com.google.gson.Gson;

import com.zenbefen.zenbefen.Application;
import com.zenbefen.zenbefen.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.GlobalScope;

/**
 * The PlatformMethod calls, served on the "com.zenbefen.app/method" channel beside the service
 * commands (VpnMethodHandler hands over every method it does not know): battery optimisation
 * state and request, the installed apps as JSON (InstalledAppsLoader) and one app's icon as
 * Base64 PNG.
 */
public final class PlatformMethodHandler {
    /**
     * One shared Gson instance; Gson is thread-safe, so code on any thread can reuse it.
     */
    public static final Gson GSON = new Gson();

    /**
     * Never instantiated; everything here is static.
     */
    private PlatformMethodHandler() {
    }

    /** One installed app as get_installed_packages lists it. */
    public static final class InstalledApp {
        public final boolean isSystem;
        public final String packageName;
        public final String label;

        public InstalledApp(boolean isSystem, String packageName, String label) {
            this.isSystem = isSystem;
            this.packageName = packageName;
            this.label = label;
        }
    }

    /** Answers the call when it names a PlatformMethod; false leaves it to the caller. */
    public static boolean handle(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        Context context = Application.instance;
        // The comparison is made on the constant's string, so a null method name matches no branch
        // and falls through to false.
        if (PlatformMethod.IsIgnoringBatteryOptimizations.getMethod().equals(method)) {
            PowerManager powerManager = (PowerManager) Application.powerManager.getValue();
            // Answers a Boolean for this app's own package.
            result.success(powerManager.isIgnoringBatteryOptimizations(context.getPackageName()));
        } else if (PlatformMethod.RequestIgnoreBatteryOptimizations.getMethod().equals(method)) {
            // The system dialog answers the user, not this call: the reply only says it was shown.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + context.getPackageName()));
            // A live activity starts the settings screen in its own task. The application context
            // needs FLAG_ACTIVITY_NEW_TASK, because starting an activity from a non-activity
            // context without it throws.
            MainActivity activity = MainActivity.instance;
            try {
                if (activity != null) {
                    activity.startActivity(intent);
                } else {
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                result.success(null);
            } catch (Exception e) {
                // Any failure to start the activity, such as no activity handling the action, is
                // answered as error code BATTERY_OPTIMIZATIONS instead of propagating.
                result.error("BATTERY_OPTIMIZATIONS", "Не удалось открыть настройки батареи", null);
            }
        } else if (PlatformMethod.GetInstalledPackages.getMethod().equals(method)) {
            // Returns true at once; the reply comes from the launched loader, not from this
            // thread.
            BuildersKt.launch(GlobalScope.INSTANCE, Dispatchers.getIO(), CoroutineStart.DEFAULT, new InstalledAppsLoader(result, null));
        } else if (PlatformMethod.GetPackagesIcon.getMethod().equals(method)) {
            String packageName = call.argument("packageName");
            try {
                // An unknown package name makes getApplicationIcon throw, which ends in the
                // PACKAGE_ICON error below.
                Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
                // Some drawables, such as plain colour drawables, report -1 as their intrinsic
                // size. Clamping to 1 keeps createBitmap from rejecting a zero or negative size,
                // so such an icon becomes a 1x1 bitmap.
                int width = Math.max(icon.getIntrinsicWidth(), 1);
                int height = Math.max(icon.getIntrinsicHeight(), 1);
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // Bounds must be set before draw; a drawable's default bounds are empty, so
                // without this nothing would be painted.
                icon.setBounds(0, 0, width, height);
                icon.draw(canvas);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // PNG is lossless, so the encoder ignores the quality value 100.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
                // NO_WRAP keeps the Base64 text on one line, with no newline characters.
                result.success(Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP));
            } catch (Exception e) {
                result.error("PACKAGE_ICON", "Не удалось получить значок приложения", null);
            }
        } else {
            // The result is left unanswered so that the caller can pass the call to its own
            // handlers.
            return false;
        }
        return true;
    }
}
