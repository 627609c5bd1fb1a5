/*
 * Serves as the probe core's platform callbacks, all tied to the one Network given at
 * construction. Each socket the core opens goes through autoDetectInterfaceControl, which binds it
 * to that network and passes it to protect. On any failure it runs onPathFailure before
 * rethrowing. The interface monitor and DNS transport work over the same network, tun and
 * interface queries throw, and the remaining hooks do nothing.
 */
package app.core;

import app.service.InterfaceMonitorHolder;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.ParcelFileDescriptor;

import app.update.NetworkDnsTransport;

import com.zenbefen.core.libbox.ConnectionOwner;
import com.zenbefen.core.libbox.InterfaceUpdateListener;
import com.zenbefen.core.libbox.LocalDNSTransport;
import com.zenbefen.core.libbox.NetworkInterfaceIterator;
import com.zenbefen.core.libbox.Notification;
import com.zenbefen.core.libbox.PlatformInterface;
import com.zenbefen.core.libbox.StringIterator;
import com.zenbefen.core.libbox.TunOptions;
import com.zenbefen.core.libbox.WIFIState;
import com.zenbefen.zenbefen.Application;

import java.io.IOException;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The platform of a transport-probe core (ProbeSetup.startCommandServer, kind 21). The probe core
 * has no tun: every socket it opens is bound to the probed network and handed to protect (the
 * ProbeSocketAction that passes it to the app's protector binder), and its DNS goes over that
 * network. A socket that cannot be set up runs onPathFailure, which marks the probe as failed.
 */
public final class ProbePlatformInterface implements PlatformInterface {
    public final Function0 onPathFailure;
    public final Network network;
    public final Function1 protect;
    public final int kind;

    public ProbePlatformInterface(Function0 onPathFailure, Network network, Function1 protect, int kind) {
        this.onPathFailure = onPathFailure;
        this.network = network;
        this.protect = protect;
        this.kind = kind;
    }

    @Override
    public void autoDetectInterfaceControl(int fd) throws IOException {
        // fromFd duplicates the descriptor, so closing this wrapper in the finally block leaves
        // the core's own fd open.
        ParcelFileDescriptor socket = ParcelFileDescriptor.fromFd(fd);
        try {
            // The socket is bound before protect, so it is already tied to the probed network when
            // the protector receives it.
            network.bindSocket(socket.getFileDescriptor());
            protect.invoke(socket);
        } catch (Throwable error) {
            onPathFailure.invoke();
            // Any Throwable, Error included, is rethrown as an IOException, so the core sees the
            // failure through the declared exception type after the probe has been marked failed.
            throw error instanceof IOException ? (IOException) error : new IOException(error);
        } finally {
            socket.close();
        }
    }

    @Override
    public boolean usePlatformAutoDetectInterfaceControl() {
        // Returning true has the core hand its sockets to autoDetectInterfaceControl above.
        return true;
    }

    @Override
    public void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The probed network is the probe core's only interface.
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.connectivityManager.getValue();
        // The probed network is reported once and nothing is registered for later changes, which
        // is why closeDefaultInterfaceMonitor has nothing to undo; a network without an interface
        // name reports nothing.
        InterfaceMonitorHolder.reportInterface(connectivityManager, network, listener);
    }

    @Override
    public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
    }

    @Override
    public LocalDNSTransport localDNSTransport() {
        // Each call gives a new transport that resolves over the probed network.
        return new NetworkDnsTransport(network);
    }

    @Override
    public int openTun(TunOptions options) {
        // The probe core runs without a tun, so a request to open one fails with
        // IllegalStateException.
        throw new IllegalStateException("unsupported");
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        throw new IllegalStateException("unsupported");
    }

    @Override
    public ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        throw new IllegalStateException("unsupported");
    }

    @Override
    public StringIterator systemCertificates() {
        throw new IllegalStateException("unsupported");
    }

    @Override
    public WIFIState readWIFIState() {
        return null;
    }

    @Override
    public void clearDNSCache() {
    }

    @Override
    public void sendNotification(Notification notification) {
    }

    @Override
    public boolean includeAllNetworks() {
        return false;
    }

    @Override
    public boolean underNetworkExtension() {
        return false;
    }

    @Override
    public boolean useProcFS() {
        return false;
    }
}
