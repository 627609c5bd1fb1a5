/*
 * Answers the VPN core's platform queries with plain libbox values: which app owns a socket, the
 * interface list with addresses and Go-style flags, the current Wi-Fi's SSID and BSSID, and the
 * system CA certificates as PEM strings. Each method is static and independent and reads its
 * system service from Application on every call. Lists go back through Strings, or an anonymous
 * iterator, over a list that is fully built before returning.
 */
package app.core;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;

import com.zenbefen.core.libbox.ConnectionOwner;
import com.zenbefen.core.libbox.NetworkInterfaceIterator;
import com.zenbefen.core.libbox.StringIterator;
import com.zenbefen.core.libbox.WIFIState;
import com.zenbefen.zenbefen.Application;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/** What the platform tells the VPN core: connection owners, interfaces, Wi-Fi, trusted CAs. */
public final class PlatformHelper {
    // Go's net.Flags bits.
    private static final int FLAG_UP = 1;
    /**
     * Each constant must keep its Go bit value, because the core reads the int as a net.Flags
     * mask.
     */
    private static final int FLAG_BROADCAST = 2;
    private static final int FLAG_LOOPBACK = 4;
    private static final int FLAG_POINT_TO_POINT = 8;
    private static final int FLAG_MULTICAST = 16;

    private PlatformHelper() {
    }

    /** The app that owns a connection; Android answers this from API 29 on. */
    public static ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) {
        // getConnectionOwnerUid exists only from API 29, so older devices get an exception the
        // core sees as a failed lookup.
        if (Build.VERSION.SDK_INT < 29) {
            throw new IllegalStateException("connection owner lookup needs Android 10");
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) Application.connectivityManager.getValue();
        int uid = connectivityManager.getConnectionOwnerUid(protocol,
            new InetSocketAddress(sourceAddress, sourcePort),
            new InetSocketAddress(destinationAddress, destinationPort));
        // INVALID_UID means no socket matched the five-tuple, and that is reported as an error
        // rather than as an owner with uid -1.
        if (uid == android.os.Process.INVALID_UID) {
            throw new IllegalStateException("connection owner not found");
        }
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(uid);
        PackageManager packageManager = (PackageManager) Application.packageManager.getValue();
        String[] packages = packageManager.getPackagesForUid(uid);
        // Several packages can share one uid; the first one names the owner. With no packages,
        // only the user id is set.
        if (packages != null && packages.length > 0) {
            owner.setUserName(packages[0]);
            owner.setAndroidPackageName(packages[0]);
        }
        return owner;
    }

    /** The device's network interfaces with their addresses ("address/prefix"). */
    public static NetworkInterfaceIterator interfaces() throws SocketException {
        final List<com.zenbefen.core.libbox.NetworkInterface> result = new ArrayList<>();
        Enumeration<NetworkInterface> all = NetworkInterface.getNetworkInterfaces();
        if (all != null) {
            for (NetworkInterface networkInterface : Collections.list(all)) {
                com.zenbefen.core.libbox.NetworkInterface item = new com.zenbefen.core.libbox.NetworkInterface();
                item.setIndex(networkInterface.getIndex());
                item.setName(networkInterface.getName());
                item.setMTU(networkInterface.getMTU());
                List<String> addresses = new ArrayList<>();
                for (InterfaceAddress address : networkInterface.getInterfaceAddresses()) {
                    // An IPv6 address may carry a zone suffix after '%', which is cut off before
                    // the prefix is added. For example, "fe80::1%wlan0" with prefix 64 becomes
                    // "fe80::1/64".
                    String host = address.getAddress().getHostAddress();
                    int scope = host.indexOf('%');
                    addresses.add((scope >= 0 ? host.substring(0, scope) : host) + "/" + address.getNetworkPrefixLength());
                }
                item.setAddresses(new Strings(addresses));
                int flags = 0;
                if (networkInterface.isUp()) flags |= FLAG_UP;
                if (networkInterface.isLoopback()) flags |= FLAG_LOOPBACK;
                if (networkInterface.isPointToPoint()) flags |= FLAG_POINT_TO_POINT;
                if (networkInterface.supportsMulticast()) flags |= FLAG_MULTICAST;
                // Broadcast is not read from the interface; it is assumed for every interface that
                // is neither loopback nor point-to-point. For example, an up wlan0 with multicast
                // gets 1|16|2 = 19.
                if (!networkInterface.isLoopback() && !networkInterface.isPointToPoint()) flags |= FLAG_BROADCAST;
                item.setFlags(flags);
                result.add(item);
            }
        }
        // The iterator walks the finished snapshot, so later interface changes do not show up in
        // this result.
        final Iterator<com.zenbefen.core.libbox.NetworkInterface> iterator = result.iterator();
        return new NetworkInterfaceIterator() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public com.zenbefen.core.libbox.NetworkInterface next() {
                return iterator.next();
            }
        };
    }

    /** The connected Wi-Fi's SSID (without quotes) and BSSID; empty when there is none. */
    public static WIFIState wifiState() {
        WifiManager wifiManager = (WifiManager) Application.wifiManager.getValue();
        WifiInfo info = wifiManager.getConnectionInfo();
        // Without connection info, both fields are empty strings rather than null.
        if (info == null) {
            return new WIFIState("", "");
        }
        String ssid = info.getSSID();
        // UNKNOWN_SSID is the placeholder the system reports when the name cannot be given, and it
        // is mapped to an empty string.
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            ssid = "";
        } else if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        String bssid = info.getBSSID();
        return new WIFIState(ssid, bssid != null ? bssid : "");
    }

    /** The system's trusted CA certificates, PEM encoded. */
    public static StringIterator systemCertificateSet() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        // A KeyStore must be loaded before its aliases can be listed; this store takes no stream
        // or password.
        keyStore.load(null, null);
        List<String> certificates = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            Certificate certificate = keyStore.getCertificate(alias);
            if (certificate == null) {
                continue;
            }
            // NO_WRAP puts the whole DER body on one base64 line, so each entry is the header, one
            // line and the footer.
            certificates.add("-----BEGIN CERTIFICATE-----\n"
                + Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP)
                + "\n-----END CERTIFICATE-----");
        }
        return new Strings(certificates);
    }

    /**
     * Iterates a list by index. position only moves forward, len() gives the total count rather
     * than what is left, and next() past the end throws from List.get.
     */
    private static final class Strings implements StringIterator {
        private final List<String> values;
        private int position;

        Strings(List<String> values) {
            this.values = values;
        }

        @Override
        public int len() {
            return values.size();
        }

        @Override
        public boolean hasNext() {
            return position < values.size();
        }

        @Override
        public String next() {
            return values.get(position++);
        }
    }
}
