package com.zenbefen.zenbefen.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.File;
import java.io.IOException;
import org.robolectric.shadows.ShadowBuild;

/**
 * The system around the app's updates: the update host's stand-in (stubs/servers/UpdateServer)
 * and the device facts an update rests on.
 */
public final class UpdateHost {
    public static servers.UpdateServer server;

    private UpdateHost() {
    }

    /** Serves root's files as the update host and points the app at it (zenbefen.update.base). */
    public static servers.UpdateServer serve(File root) throws IOException {
        close();
        server = new servers.UpdateServer(root);
        System.setProperty("zenbefen.update.base", server.baseUrl());
        return server;
    }

    public static void close() throws IOException {
        if (server != null) server.close();
        server = null;
        System.clearProperty("zenbefen.update.base");
    }

    /**
     * The device as the app's updates need it: arm64-v8a, the installed app signed by apk's
     * signers, and the user's "install unknown apps" switch for the app on or off.
     */
    public static void device(File apk, boolean mayInstall) {
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        PackageManager pm = AppHost.context().getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
        if (archive == null) throw new IllegalArgumentException("not a signed APK: " + apk);
        shadowOf(pm).getInternalMutablePackageInfo(AppHost.context().getPackageName()).signingInfo = archive.signingInfo;
        shadowOf(pm).setCanRequestPackageInstalls(mayInstall);
    }
}
