/*
 * Android service that acts as the libbox PlatformInterface for a session run by
 * VpnSessionManager, which also supplies the binder and handles start commands. Queries for
 * connection owners, interfaces, Wi-Fi state and system certificates go to PlatformHelper. The
 * default-interface monitor listener is kept in InterfaceMonitorHolder. Several hooks are fixed:
 * interface control and DNS-cache clearing do nothing, notifications are dropped, and opening a
 * TUN device throws.
 */
package com.zenbefen.zenbefen.bg;

import app.observer.StatusListener;

import app.core.PlatformHelper;

import app.service.InterfaceMonitorHolder;
import app.service.LocalDnsTransportImpl;
import app.service.VpnSessionManager;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.zenbefen.core.libbox.ConnectionOwner;
import com.zenbefen.core.libbox.InterfaceUpdateListener;
import com.zenbefen.core.libbox.LocalDNSTransport;
import com.zenbefen.core.libbox.NetworkInterfaceIterator;
import com.zenbefen.core.libbox.Notification;
import com.zenbefen.core.libbox.PlatformInterface;
import com.zenbefen.core.libbox.StringIterator;
import com.zenbefen.core.libbox.TunOptions;
import com.zenbefen.core.libbox.WIFIState;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public final class ProxyService extends Service implements PlatformInterface {

    /**
     * This service is passed for both constructor arguments, and the manager's binder is what
     * onBind hands to clients.
     */
    public final VpnSessionManager boxService = new VpnSessionManager(this, this);

    @Override
    public IBinder onBind(Intent intent) {
        return this.boxService.binder;
    }

    @Override
    public void onDestroy() {
        // The session is stopped first, while the binder's status observer and callback list are
        // still in place.
        VpnSessionManager.stopVpn(this.boxService, null, null, true, 11);
        ServiceBinder binder = this.boxService.binder;
        StatusListener statusListener = binder.statusListener;
        // Removes the observer that ServiceBinder registered with observeForever, which LiveData
        // would otherwise keep holding after the service is gone.
        binder.statusProvider.removeObserver(statusListener);
        // kill unregisters every client callback and makes later register calls on this list fail.
        binder.callbacks.kill();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Returns whatever Android start mode the session manager chooses for this intent.
        return this.boxService.handleStartCommand(intent);
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        // The core is told that the platform controls interfaces, yet autoDetectInterfaceControl
        // below accepts each descriptor without acting on it.
        return true;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) {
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
        // One shared listener slot is used, so a second start replaces the first listener.
        InterfaceMonitorHolder.monitor.setListener(listener);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The slot is cleared no matter which listener is passed in.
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
    public int openTun(TunOptions tunOptions) {
        // Every TUN request fails with IllegalStateException, so the core never gets a TUN
        // descriptor from this service.
        throw new IllegalStateException("invalid argument");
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
        // True only below Android 10 (Q, API 29).
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // Every ProxyService instance returns the same shared transport object.
        return LocalDnsTransportImpl.INSTANCE;
    }
}
