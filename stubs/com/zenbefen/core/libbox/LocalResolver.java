// Part of the VPN core stand-in (the core's "local" DNS server type; VPN core AAR, not served by any
// registry): names are resolved through the platform's LocalDNSTransport, as a whole DNS message
// (exchange, an A query) when the transport says raw(), else as a lookup of both families.
package com.zenbefen.core.libbox;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

final class LocalResolver {
    private static final long TIMEOUT_SECONDS = 10;

    private final LocalDNSTransport transport;

    LocalResolver(LocalDNSTransport transport) {
        this.transport = transport;
    }

    /** The addresses of host; an IP literal is returned as it is. */
    List<InetAddress> resolve(String host) throws IOException {
        List<InetAddress> addresses = new ArrayList<>();
        if (isLiteral(host)) {
            addresses.add(InetAddress.getByName(host));
            return addresses;
        }
        ExchangeContext ctx = new ExchangeContext();
        try {
            if (transport.raw()) {
                transport.exchange(ctx, query(host));
            } else {
                transport.lookup(ctx, "ip", host);
            }
            if (!ctx.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                ctx.cancel();
                throw new IOException("lookup " + host + ": timeout");
            }
        } catch (InterruptedException e) {
            ctx.cancel();
            Thread.currentThread().interrupt();
            throw new IOException("lookup " + host + ": interrupted");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("lookup " + host + ": " + e, e);
        }
        if (ctx.getRawAnswer() != null) {
            addresses.addAll(answers(ctx.getRawAnswer()));
        } else if (ctx.getAddresses() != null) {
            for (String line : ctx.getAddresses().split("\n")) {
                if (!line.trim().isEmpty()) {
                    addresses.add(InetAddress.getByName(line.trim()));
                }
            }
        } else if (ctx.getErrorCode() >= 0) {
            throw new IOException("lookup " + host + ": rcode " + ctx.getErrorCode());
        } else {
            throw new IOException("lookup " + host + ": errno " + ctx.getErrno());
        }
        if (addresses.isEmpty()) {
            throw new IOException("lookup " + host + ": no addresses");
        }
        return addresses;
    }

    private static boolean isLiteral(String host) {
        return host.indexOf(':') >= 0 || host.matches("[0-9.]+");
    }

    /** A recursive A query for name. */
    private static byte[] query(String name) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int id = ThreadLocalRandom.current().nextInt(0x10000);
        out.write(id >> 8);
        out.write(id);
        out.write(0x01); // RD
        out.write(0x00);
        out.write(0);
        out.write(1); // QDCOUNT
        for (int i = 0; i < 6; i++) {
            out.write(0); // ANCOUNT, NSCOUNT, ARCOUNT
        }
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            out.write(bytes.length);
            out.write(bytes, 0, bytes.length);
        }
        out.write(0);
        out.write(0);
        out.write(1); // QTYPE A
        out.write(0);
        out.write(1); // QCLASS IN
        return out.toByteArray();
    }

    /** The A and AAAA records of a response; a non-zero RCODE is an error. */
    private static List<InetAddress> answers(byte[] message) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(message);
        List<InetAddress> addresses = new ArrayList<>();
        try {
            buffer.getShort();
            int flags = buffer.getShort() & 0xffff;
            if ((flags & 0x0f) != 0) {
                throw new IOException("rcode " + (flags & 0x0f));
            }
            int questions = buffer.getShort() & 0xffff;
            int answers = buffer.getShort() & 0xffff;
            buffer.getShort();
            buffer.getShort();
            for (int i = 0; i < questions; i++) {
                skipName(buffer);
                buffer.position(buffer.position() + 4);
            }
            for (int i = 0; i < answers; i++) {
                skipName(buffer);
                int type = buffer.getShort() & 0xffff;
                buffer.getShort();
                buffer.getInt();
                int length = buffer.getShort() & 0xffff;
                byte[] data = new byte[length];
                buffer.get(data);
                if ((type == 1 && length == 4) || (type == 28 && length == 16)) {
                    addresses.add(InetAddress.getByAddress(data));
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("bad DNS response", e);
        }
        return addresses;
    }

    private static void skipName(ByteBuffer buffer) {
        while (true) {
            int length = buffer.get() & 0xff;
            if (length == 0) {
                return;
            }
            if ((length & 0xc0) == 0xc0) {
                buffer.get();
                return;
            }
            buffer.position(buffer.position() + length);
        }
    }
}
