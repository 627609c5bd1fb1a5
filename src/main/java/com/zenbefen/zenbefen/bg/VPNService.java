package com.zenbefen.zenbefen.bg;

import app.core.PlatformHelper;

import app.observer.StatusListener;

import app.service.InterfaceMonitorHolder;
import app.service.LocalDnsTransportImpl;
import app.service.VpnSessionManager;

import app.update.AppPreferences;
import app.update.BarkAppRoutingPolicy;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import com.zenbefen.core.libbox.ConnectionOwner;
import com.zenbefen.core.libbox.InterfaceUpdateListener;
import com.zenbefen.core.libbox.LocalDNSTransport;
import com.zenbefen.core.libbox.NetworkInterfaceIterator;
import com.zenbefen.core.libbox.Notification;
import com.zenbefen.core.libbox.PlatformInterface;
import com.zenbefen.core.libbox.RoutePrefix;
import com.zenbefen.core.libbox.RoutePrefixIterator;
import com.zenbefen.core.libbox.StringIterator;
import com.zenbefen.core.libbox.TunOptions;
import com.zenbefen.core.libbox.WIFIState;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

/**
 * The VPN mode of the service: an Android VpnService that hosts the session manager, answers the
 * core library's platform callbacks, and opens the tun device the core asks for. The descriptor
 * goes to the session manager, which owns and closes it; the core gets its number.
 */
public final class VPNService extends VpnService implements PlatformInterface {

    public final VpnSessionManager boxService = new VpnSessionManager(this, this);

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with the VpnService action; app clients bind with com.zenbefen.app.SERVICE.
        if (intent != null && SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return this.boxService.binder;
    }

    @Override
    public void onDestroy() {
        // As in ProxyService: stop the session, then detach the status listener and close the
        // callback list.
        VpnSessionManager.stopVpn(this.boxService, null, null, true, 11);
        ServiceBinder binder = this.boxService.binder;
        StatusListener statusListener = binder.statusListener;
        binder.statusProvider.removeObserver(statusListener);
        binder.callbacks.kill();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Another VPN took over or the user revoked the consent: the VPN is turned off.
        BoxService.Companion.stop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return this.boxService.handleStartCommand(intent);
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) throws IOException {
        // The core's own sockets must bypass the tunnel.
        if (!protect(fd)) {
            throw new IOException("android: protect failed");
        }
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        return PlatformHelper.findConnectionOwner(protocol, sourceAddress, sourcePort, destinationAddress, destinationPort);
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        InterfaceMonitorHolder.monitor.setListener(listener);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        InterfaceMonitorHolder.monitor.setListener(null);
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException {
        return PlatformHelper.interfaces();
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public int openTun(TunOptions options) {
        if (prepare(this) != null) {
            throw new IllegalStateException("android: missing vpn permission");
        }
        Builder builder = new Builder()
            .setSession(this.boxService.displayName)
            .setMtu(options.getMTU());
        boolean hasInet4 = false;
        RoutePrefixIterator inet4 = options.getInet4Address();
        while (inet4.hasNext()) {
            RoutePrefix prefix = inet4.next();
            builder.addAddress(prefix.address(), prefix.prefix());
            hasInet4 = true;
        }
        boolean hasInet6 = false;
        RoutePrefixIterator inet6 = options.getInet6Address();
        while (inet6.hasNext()) {
            RoutePrefix prefix = inet6.next();
            builder.addAddress(prefix.address(), prefix.prefix());
            hasInet6 = true;
        }
        if (options.getAutoRoute()) {
            String dns = options.getDNSServerAddress();
            if (dns != null && !dns.isEmpty()) {
                builder.addDnsServer(dns);
            }
            if (hasInet4) {
                builder.addRoute("0.0.0.0", 0);
            }
            if (hasInet6) {
                builder.addRoute("::", 0);
            }
        }
        // Per-app routing as the app stores it: only the listed apps, or all but the listed apps.
        BarkAppRoutingPolicy policy = AppPreferences.getAppProxyConfig();
        for (Object packageName : policy.packages) {
            try {
                if ("include".equals(policy.mode)) {
                    builder.addAllowedApplication((String) packageName);
                } else if ("exclude".equals(policy.mode)) {
                    builder.addDisallowedApplication((String) packageName);
                }
            } catch (PackageManager.NameNotFoundException ignored) {
                // An app that is not installed has no traffic to route.
            }
        }
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("android: the application is not prepared or is revoked");
        }
        // The session manager takes the descriptor over (and closes it if the start was cancelled).
        this.boxService.applyTunDescriptor(descriptor);
        return descriptor.getFd();
    }

    @Override
    public void sendNotification(Notification notification) {
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public WIFIState readWIFIState() {
        return PlatformHelper.wifiState();
    }

    @Override
    public StringIterator systemCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException,
            CertificateException {
        return PlatformHelper.systemCertificateSet();
    }

    @Override
    public boolean useProcFS() {
        return Build.VERSION.SDK_INT < 29;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        return LocalDnsTransportImpl.INSTANCE;
    }
}
