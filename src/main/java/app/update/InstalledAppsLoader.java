/*
 * Works as a Kotlin coroutine body. invokeSuspend queries the PackageManager, keeps apps that
 * request network access, sorts them, converts them to JSON with the shared Gson and answers the
 * Flutter result with success or error. invoke builds a fresh copy through create and runs its
 * body straight away, since the body has no suspension point. The callback is the only state
 * carried from one copy to the next.
 */
package app.update;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

import io.flutter.plugin.common.MethodChannel;
import app.sort.EntryComparator;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import com.google.gson.JsonIOException;
import com.google.gson.Gson;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.zenbefen.zenbefen.Application;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Coroutine body that lists installed apps and hands them to the callback as one JSON string. Any
 * failure is answered as an error.
 */
public final class InstalledAppsLoader extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MethodChannel.Result callback;

    public InstalledAppsLoader(MethodChannel.Result callback, Continuation completion) {
        super(2, completion);
        this.callback = callback;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A failure passed in as the resume value is rethrown before any work starts.
        ResultKt.throwOnFailure(obj);
        MethodChannel.Result callback = this.callback;
        try {
            List<PackageInfo> installedPackages;
            // API 33 and later use the PackageInfoFlags overload, while older versions get the
            // same flags as an int. GET_PERMISSIONS fills requestedPermissions, which the filter
            // below reads.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                installedPackages = ((PackageManager) Application.packageManager.getValue()).getInstalledPackages(PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES));
            } else {
                installedPackages = ((PackageManager) Application.packageManager.getValue()).getInstalledPackages(PackageManager.GET_PERMISSIONS | PackageManager.MATCH_UNINSTALLED_PACKAGES);
            }
            ArrayList apps = new ArrayList();
            Iterator it = installedPackages.iterator();
            while (it.hasNext()) {
                PackageInfo packageInfo = (PackageInfo) it.next();
                // This app itself is skipped. Any other package is kept if its requested
                // permissions include INTERNET, and the package named android is kept even without
                // that permission.
                if (!Intrinsics.areEqual(packageInfo.packageName, Application.instance.getPackageName())) {
                    String[] permissions = packageInfo.requestedPermissions;
                    if ((permissions != null && ArraysKt.contains(permissions, "android.permission.INTERNET")) || Intrinsics.areEqual(packageInfo.packageName, "android")) {
                        String packageName = packageInfo.packageName;
                        Intrinsics.checkNotNullExpressionValue(packageName, "packageName");
                        PackageItemInfo packageItemInfo = packageInfo.applicationInfo;
                        // String.valueOf turns a missing applicationInfo into the text null, so
                        // every entry gets a non-null label.
                        String label = String.valueOf(packageItemInfo != null ? packageItemInfo.loadLabel((PackageManager) Application.packageManager.getValue()) : null);
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // System means the FLAG_SYSTEM bit is set; a missing applicationInfo
                        // counts as not system.
                        boolean isSystem = applicationInfo != null && (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
                        apps.add(new PlatformMethodHandler.InstalledApp(isSystem, packageName, label));
                    }
                }
            }
            // Sorting with EntryComparator(5) is skipped for lists of zero or one entry.
            if (apps.size() > 1) {
                CollectionsKt.sortWith(apps, new EntryComparator(5));
            }
            Gson gson = PlatformMethodHandler.GSON;
            // The raw ArrayList class is passed as the type, so Gson receives no element type
            // information.
            Class<?> type = apps.getClass();
            StringWriter writer = new StringWriter();
            try {
                gson.toJson(apps, type, gson.newJsonWriter(writer));
            } catch (IOException e) {
                throw new JsonIOException(e);
            }
            callback.success(writer.toString());
        } catch (Throwable th) {
            // Any Throwable raised inside the try, from the package query through serialization,
            // ends with the INSTALLED_PACKAGES error code and no details.
            ResultKt.createFailure(th);
            callback.error("INSTALLED_PACKAGES", "Не удалось получить список приложений", null);
        }
        return Unit.INSTANCE;
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        // create ignores its first argument and copies only the callback.
        InstalledAppsLoader loader = (InstalledAppsLoader) create((CoroutineScope) scope, (Continuation) completion);
        Unit unit = Unit.INSTANCE;
        // The body runs to completion on the calling thread, and Unit is returned.
        loader.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        return new InstalledAppsLoader(this.callback, completion);
    }
}
