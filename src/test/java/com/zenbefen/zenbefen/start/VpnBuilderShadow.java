package com.zenbefen.zenbefen.start;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric has no VPN system service, and its libcore lacks InetAddress.parseNumericAddress, so
 * VpnService.Builder can neither take string addresses nor establish(). Here, as on a device, the
 * string forms parse numeric addresses, apps are checked against the installed packages, and
 * establish() hands a prepared app a real descriptor (a
 * file standing in for the TUN device: open, valid, closed by its owner) and null otherwise. The
 * configuration the app built is kept in lastConfig.
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    private static final AtomicInteger count = new AtomicInteger();
    /** The configuration of the last established TUN (session, mtu, addresses, routes, apps). */
    public static volatile VpnConfig lastConfig;

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(numeric(address));
    }

    /** The system's check of an allowed or disallowed app: it must be installed. */
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        config.addresses = new ArrayList<>(ReflectionHelpers.<List<LinkAddress>>getField(builder, "mAddresses"));
        config.routes = new ArrayList<>(ReflectionHelpers.<List<RouteInfo>>getField(builder, "mRoutes"));
        lastConfig = config;
        File tun = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tun" + count.incrementAndGet());
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }

    private static InetAddress numeric(String address) throws IOException {
        if (!address.matches("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.]*")) {
            throw new IllegalArgumentException("Not a numeric address: " + address);
        }
        return InetAddress.getByName(address);
    }
}
