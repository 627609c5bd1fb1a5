/*
 * Lists the host-platform operations the implementer must provide. These cover socket interface
 * control, default-interface monitoring, interface enumeration, tun opening, connection ownership
 * lookup, DNS cache and transport, Wi-Fi state, notifications, system certificates, and feature
 * flags. Several methods declare checked exceptions that callers must handle.
 */
package com.zenbefen.core.libbox;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws IOException;

    void clearDNSCache();

    /**
     * Takes the same listener type as startDefaultInterfaceMonitor, so monitors are paired by
     * listener.
     */
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener);

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort);

    NetworkInterfaceIterator getInterfaces() throws SocketException, UnknownHostException;

    boolean includeAllNetworks();

    LocalDNSTransport localDNSTransport();

    int openTun(TunOptions options) throws InterruptedException, UnknownHostException;

    WIFIState readWIFIState();

    void sendNotification(Notification notification);

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws SocketException;

    StringIterator systemCertificates() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException;

    boolean underNetworkExtension();

    boolean usePlatformAutoDetectInterfaceControl();

    boolean useProcFS();
}
