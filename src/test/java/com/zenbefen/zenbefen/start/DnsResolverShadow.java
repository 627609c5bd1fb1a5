package com.zenbefen.zenbefen.start;

import android.net.DnsResolver;
import android.net.Network;
import android.os.CancellationSignal;
import java.io.ByteArrayOutputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric's DnsResolver calls into netd, which it does not have. As the system resolver does,
 * this answers from the name service of the machine the app runs on (the JVM's resolver), whatever
 * the network: query() with the addresses, rawQuery() with a DNS response message built for the
 * query's question (NXDOMAIN when the name does not resolve).
 */
@Implements(DnsResolver.class)
public class DnsResolverShadow {
    @Implementation
    protected void query(Network network, String domain, int flags, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        query(network, domain, 0, flags, executor, signal, callback);
    }

    @Implementation
    protected void query(Network network, String domain, int nsType, int flags, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super List<InetAddress>> callback) {
        List<InetAddress> addresses = resolve(domain, nsType);
        executor.execute(() -> callback.onAnswer(addresses, addresses.isEmpty() ? 3 : 0));
    }

    @Implementation
    protected void rawQuery(Network network, byte[] query, int flags, Executor executor,
            CancellationSignal signal, DnsResolver.Callback<? super byte[]> callback) {
        ByteBuffer in = ByteBuffer.wrap(query);
        in.position(12);
        StringBuilder name = new StringBuilder();
        for (int length; (length = in.get() & 0xff) != 0; ) {
            if (name.length() > 0) name.append('.');
            byte[] label = new byte[length];
            in.get(label);
            name.append(new String(label, java.nio.charset.StandardCharsets.US_ASCII));
        }
        int type = in.getShort() & 0xffff;
        in.getShort();
        int questionEnd = in.position();
        List<InetAddress> addresses = resolve(name.toString(), type);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(query[0]);
        out.write(query[1]);
        out.write(0x81);
        out.write(addresses.isEmpty() ? 0x83 : 0x80);
        out.writeBytes(new byte[] {0, 1, 0, (byte) addresses.size(), 0, 0, 0, 0});
        out.write(query, 12, questionEnd - 12);
        for (InetAddress address : addresses) {
            byte[] data = address.getAddress();
            out.writeBytes(new byte[] {(byte) 0xc0, 12, 0, (byte) (data.length == 4 ? 1 : 28), 0, 1, 0, 0, 0, 60, 0,
                (byte) data.length});
            out.writeBytes(data);
        }
        byte[] answer = out.toByteArray();
        executor.execute(() -> callback.onAnswer(answer, 0));
    }

    /** The addresses of domain: A records for type 1, AAAA for 28, both for any other type. */
    private static List<InetAddress> resolve(String domain, int nsType) {
        List<InetAddress> addresses = new ArrayList<>();
        try {
            for (InetAddress address : Arrays.asList(InetAddress.getAllByName(domain))) {
                if (nsType == DnsResolver.TYPE_A && !(address instanceof Inet4Address)) continue;
                if (nsType == DnsResolver.TYPE_AAAA && !(address instanceof Inet6Address)) continue;
                addresses.add(address);
            }
        } catch (UnknownHostException e) {
            // No such name: an empty answer.
        }
        return addresses.size() > 255 ? addresses.subList(0, 255) : addresses;
    }
}
