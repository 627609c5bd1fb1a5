// Part of the VPN core stand-in (the core's "mixed" inbound; VPN core AAR, not served by any
// registry): a local HTTP proxy on the inbound's listen address and port. CONNECT opens a tunnel
// and an absolute-URI request is sent on; both go straight to the destination from this process
// (the stand-in has no outbounds, it routes no VPN traffic). With "users" set, a request must carry
// one of them as Basic Proxy-Authorization, else it gets 407 and may retry on the same connection.
// As the core does, each socket it dials is first handed (its descriptor number) to the platform's
// autoDetectInterfaceControl when the platform asks for that, so it bypasses the VPN.
package com.zenbefen.core.libbox;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only HTTP proxy requests are served here. A SOCKS4 or SOCKS5 client gets no SOCKS reply, because
 * serve only reads CRLF-ended request lines. A sing-box mixed inbound, by contrast, accepts
 * SOCKS4, SOCKS4a and SOCKS5 as well as HTTP on the same port.
 */
final class MixedInbound {
    private static final int CONNECT_TIMEOUT_MS = 10_000;

    private final ServerSocket server;
    private final Set<String> credentials = new HashSet<>();
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final String tag;
    private final LocalResolver resolver;
    private final PlatformInterface platform;

    private MixedInbound(ServerSocket server, String tag, LocalResolver resolver, PlatformInterface platform) {
        this.server = server;
        this.tag = tag;
        this.resolver = resolver;
        this.platform = platform;
    }

    /**
     * resolver: the platform's DNS when the config asks for it, else null (the system's); platform
     * (may be null) protects the sockets dialed.
     */
    static MixedInbound start(JSONObject inbound, LocalResolver resolver, PlatformInterface platform) throws Exception {
        String listen = inbound.optString("listen", "");
        InetAddress address = listen.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(listen);
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, inbound.getInt("listen_port")), 50);
        MixedInbound mixed = new MixedInbound(server, inbound.optString("tag", "mixed"), resolver, platform);
        JSONArray users = inbound.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            String pair = user.getString("username") + ":" + user.getString("password");
            mixed.credentials.add(Base64.getEncoder().encodeToString(pair.getBytes(StandardCharsets.UTF_8)));
        }
        Thread acceptor = new Thread(mixed::acceptLoop, "core-mixed-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        Libbox.log("inbound/mixed[" + mixed.tag + "]: listening on " + server.getLocalSocketAddress());
        return mixed;
    }

    void close() {
        closeQuietly(server);
        for (Socket socket : open) {
            closeQuietly(socket);
        }
        open.clear();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            Socket client;
            try {
                client = server.accept();
            } catch (IOException e) {
                break;
            }
            open.add(client);
            Thread worker = new Thread(() -> serve(client), "core-mixed-conn");
            worker.setDaemon(true);
            worker.start();
        }
    }

    private void serve(Socket client) {
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            while (true) {
                String requestLine = readLine(in);
                if (requestLine == null || requestLine.isEmpty()) {
                    return;
                }
                Map<String, String> headers = new LinkedHashMap<>();
                for (String line = readLine(in); line != null && !line.isEmpty(); line = readLine(in)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                    }
                }
                String[] parts = requestLine.split(" ");
                if (parts.length != 3) {
                    reply(out, "400 Bad Request", true);
                    return;
                }
                if (!authorized(headers.get("proxy-authorization"))) {
                    // The body of a refused request is skipped, so the client can retry on this
                    // connection.
                    skip(in, contentLength(headers));
                    reply(out, "407 Proxy Authentication Required", false);
                    continue;
                }
                if (parts[0].equals("CONNECT")) {
                    tunnel(client, parts[1]);
                } else {
                    forward(client, parts[0], parts[1], parts[2], headers);
                }
                return;
            }
        } catch (IOException e) {
            if (!server.isClosed()) {
                Libbox.log("inbound/mixed[" + tag + "]: " + e);
            }
        } finally {
            open.remove(client);
            closeQuietly(client);
        }
    }

    private boolean authorized(String header) {
        if (credentials.isEmpty()) {
            return true;
        }
        return header != null && header.regionMatches(true, 0, "Basic ", 0, 6) && credentials.contains(header.substring(6).trim());
    }

    private void tunnel(Socket client, String authority) throws IOException {
        int colon = authority.lastIndexOf(':');
        String host = colon < 0 ? authority : authority.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(authority.substring(colon + 1));
        Socket upstream = dial(client, unbracket(host), port);
        if (upstream == null) {
            return;
        }
        reply(client.getOutputStream(), "200 Connection established", null);
        relay(client, upstream);
    }

    private void forward(Socket client, String method, String target, String version, Map<String, String> headers) throws IOException {
        URI uri = URI.create(target);
        if (uri.getHost() == null || !"http".equalsIgnoreCase(uri.getScheme())) {
            reply(client.getOutputStream(), "400 Bad Request", true);
            return;
        }
        Socket upstream = dial(client, uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort());
        if (upstream == null) {
            return;
        }
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        StringBuilder head = new StringBuilder(method + " " + path + " " + version + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            String name = header.getKey();
            if (!name.startsWith("proxy-") && !name.equals("connection")) {
                head.append(name).append(": ").append(header.getValue()).append("\r\n");
            }
        }
        head.append("connection: close\r\n\r\n");
        upstream.getOutputStream().write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        relay(client, upstream);
    }

    /** Connects to the destination, or answers 502 and returns null. */
    private Socket dial(Socket client, String host, int port) throws IOException {
        SocketChannel channel = SocketChannel.open();
        Socket upstream = channel.socket();
        try {
            if (platform != null && platform.usePlatformAutoDetectInterfaceControl()) {
                platform.autoDetectInterfaceControl(descriptor(channel));
            }
            InetAddress address = resolver != null ? resolver.resolve(host).get(0) : InetAddress.getByName(host);
            upstream.connect(new InetSocketAddress(address, port), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            closeQuietly(upstream);
            Libbox.log("inbound/mixed[" + tag + "]: dial " + host + ":" + port + ": " + e);
            reply(client.getOutputStream(), "502 Bad Gateway", true);
            return null;
        }
        open.add(upstream);
        return upstream;
    }

    /** The channel's descriptor number (the JDK keeps it in its socket channel implementation). */
    private static int descriptor(SocketChannel channel) throws IOException {
        try {
            java.lang.reflect.Method fdVal = channel.getClass().getDeclaredMethod("getFDVal");
            fdVal.setAccessible(true);
            return (Integer) fdVal.invoke(channel);
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new IOException("socket descriptor: " + e, e);
        }
    }

    /** Copies both ways until either side ends. */
    private void relay(Socket client, Socket upstream) {
        Thread back = new Thread(() -> pump(upstream, client), "core-mixed-relay");
        back.setDaemon(true);
        back.start();
        pump(client, upstream);
        try {
            back.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        open.remove(upstream);
        closeQuietly(upstream);
    }

    private static void pump(Socket from, Socket to) {
        byte[] buffer = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) >= 0; ) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    /** Writes a status line; close = true adds "Connection: close", null sends no body headers. */
    private static void reply(OutputStream out, String status, Boolean close) throws IOException {
        StringBuilder response = new StringBuilder("HTTP/1.1 " + status + "\r\n");
        if (status.startsWith("407")) {
            response.append("Proxy-Authenticate: Basic realm=\"core\"\r\n");
        }
        if (close != null) {
            response.append("Content-Length: 0\r\n");
            if (close) {
                response.append("Connection: close\r\n");
            }
        }
        response.append("\r\n");
        out.write(response.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static long contentLength(Map<String, String> headers) {
        try {
            return Long.parseLong(headers.getOrDefault("content-length", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void skip(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }

    /** One CRLF-ended line (ISO-8859-1), or null at end of stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        return line.toString(StandardCharsets.ISO_8859_1.name());
    }

    private static String unbracket(String host) {
        return host.startsWith("[") && host.endsWith("]") ? host.substring(1, host.length() - 1) : host;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
