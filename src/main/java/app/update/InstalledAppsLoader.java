package app.update;

import R1.D5;
import app.core.AppContextUtil;
import app.sort.EntryComparator;
import g4.i;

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
 * failure is only passed to D5.a, and the callback gets nothing from here.
 */
public final class InstalledAppsLoader extends X3.h_2 implements f4.p_2 {
    public final F3.o_2 $callback;

    public InstalledAppsLoader(F3.o_2 callback, V3.d_2 completion) {
        super(2, completion);
        this.$callback = callback;
    }

    @Override
    public final Object m(Object obj) {
        D5.b(obj);
        F3.o_2 callback = this.$callback;
        try {
            List<PackageInfo> installedPackages;
            // 12288 = GET_PERMISSIONS | MATCH_UNINSTALLED_PACKAGES
            if (Build.VERSION.SDK_INT >= 33) {
                installedPackages = ((PackageManager) Application.packageManager$delegate.getValue()).getInstalledPackages(PackageManager.PackageInfoFlags.of(12288));
            } else {
                installedPackages = ((PackageManager) Application.packageManager$delegate.getValue()).getInstalledPackages(12288);
            }
            ArrayList apps = new ArrayList();
            Iterator it = installedPackages.iterator();
            while (it.hasNext()) {
                PackageInfo packageInfo = (PackageInfo) it.next();
                // This app itself is left out.
                if (!i.a(packageInfo.packageName, AppContextUtil.getApplication().getPackageName())) {
                    String[] permissions = packageInfo.requestedPermissions;
                    // Only packages that request INTERNET are kept, plus the system package
                    // "android", which is kept even without that permission.
                    if ((permissions != null && S3.i.c(permissions, "android.permission.INTERNET")) || i.a(packageInfo.packageName, "android")) {
                        String packageName = packageInfo.packageName;
                        i.d(packageName, "packageName");
                        PackageItemInfo packageItemInfo = packageInfo.applicationInfo;
                        // A missing applicationInfo yields the label "null", because
                        // String.valueOf turns null into that string.
                        String label = String.valueOf(packageItemInfo != null ? packageItemInfo.loadLabel((PackageManager) Application.packageManager$delegate.getValue()) : null);
                        ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                        // Bit 1 is ApplicationInfo.FLAG_SYSTEM.
                        boolean isSystem = applicationInfo != null && (applicationInfo.flags & 1) == 1;
                        apps.add(new PlatformMethodHandler.InstalledApp(isSystem, packageName, label));
                    }
                }
            }
            // Sorting is skipped for zero or one entry.
            if (apps.size() > 1) {
                S3.o_2.g(apps, new EntryComparator(5));
            }
            C2.m_2 gson = PlatformMethodHandler.GSON;
            Class<?> type = apps.getClass();
            StringWriter writer = new StringWriter();
            try {
                gson.d(apps, type, gson.c(writer));
            } catch (IOException e) {
                // The writer's IOException is rethrown unchecked and then ends up in the outer
                // catch.
                throw new C2.p_2(e);
            }
            callback.b(writer.toString());
        } catch (Throwable th) {
            D5.a(th);
        }
        return R3.l_2.a;
    }

    /**
     * Builds a fresh loader for the given completion and runs its body directly.
     */
    @Override
    public final Object d(Object obj, Object obj2) {
        q4.t_2 scope = (q4.t_2) obj;
        InstalledAppsLoader loader = (InstalledAppsLoader) g((V3.d_2) obj2, scope);
        R3.l_2 unit = R3.l_2.a;
        loader.m(unit);
        return unit;
    }

    @Override
    public final V3.d_2 g(V3.d_2 completion, Object obj) {
        return new InstalledAppsLoader(this.$callback, completion);
    }
}
