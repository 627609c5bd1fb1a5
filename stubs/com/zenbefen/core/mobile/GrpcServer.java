// Part of the VPN core stand-in (the core's gRPC server; VPN core AAR, not served by any registry):
// unary gRPC over cleartext HTTP/2 (prior knowledge), served with OkHttp's own HTTP/2 connection in
// server mode. Each request carries one length-prefixed message (identity or gzip); the reply is
// one message and a grpc-status trailer, or a trailers-only error.
package com.zenbefen.core.mobile;

import com.zenbefen.core.libbox.Libbox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Headers;
import okhttp3.internal.concurrent.TaskRunner;
import okhttp3.internal.http2.ErrorCode;
import okhttp3.internal.http2.Header;
import okhttp3.internal.http2.Http2Connection;
import okhttp3.internal.http2.Http2Stream;
import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSource;
import okio.Okio;

final class GrpcServer {
    /** Answers one unary call: the request message in, the reply message out. */
    interface Handler {
        byte[] handle(String path, byte[] request) throws Status;
    }

    /** A gRPC status other than OK (12 UNIMPLEMENTED, 13 INTERNAL, ...). */
    static final class Status extends Exception {
        final int code;

        Status(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ServerSocket socket;
    private final Handler handler;
    private final Set<Http2Connection> connections = ConcurrentHashMap.newKeySet();

    private GrpcServer(ServerSocket socket, Handler handler) {
        this.socket = socket;
        this.handler = handler;
    }

    static GrpcServer start(InetAddress address, int port, Handler handler) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, port), 50);
        GrpcServer server = new GrpcServer(socket, handler);
        Thread acceptor = new Thread(server::acceptLoop, "core-grpc-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    void close() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
        for (Http2Connection connection : connections) {
            connection.close();
        }
        connections.clear();
    }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                Http2Connection connection = new Http2Connection.Builder(false, TaskRunner.INSTANCE)
                        .socket(client)
                        .listener(new Http2Connection.Listener() {
                            @Override
                            public void onStream(Http2Stream stream) throws IOException {
                                serve(stream);
                            }
                        })
                        .build();
                connections.add(connection);
                connection.start();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    Libbox.log("gRPC: " + e);
                }
            }
        }
    }

    private void serve(Http2Stream stream) throws IOException {
        Headers request = stream.takeHeaders();
        String path = request.get(":path");
        byte[] reply;
        try {
            byte[] body = Okio.buffer(stream.getSource()).readByteArray();
            reply = handler.handle(path, readMessage(body, request.get("grpc-encoding")));
        } catch (Status status) {
            List<Header> headers = responseHeaders();
            headers.add(new Header("grpc-status", Integer.toString(status.code)));
            headers.add(new Header("grpc-message", String.valueOf(status.getMessage())));
            stream.writeHeaders(headers, true, true);
            return;
        } catch (RuntimeException e) {
            Libbox.log("gRPC " + path + ": " + e);
            List<Header> headers = responseHeaders();
            headers.add(new Header("grpc-status", "13"));
            headers.add(new Header("grpc-message", String.valueOf(e.getMessage())));
            stream.writeHeaders(headers, true, true);
            return;
        }
        stream.writeHeaders(responseHeaders(), false, true);
        stream.enqueueTrailers(Headers.of("grpc-status", "0"));
        BufferedSink sink = Okio.buffer(stream.getSink());
        sink.writeByte(0);
        sink.writeInt(reply.length);
        sink.write(reply);
        sink.close();
    }

    private static List<Header> responseHeaders() {
        return new ArrayList<>(Arrays.asList(
                new Header(Header.RESPONSE_STATUS, "200"),
                new Header("content-type", "application/grpc"),
                new Header("grpc-encoding", "identity")));
    }

    /** The one message of a unary request body (5-byte prefix: compressed flag, length). */
    private static byte[] readMessage(byte[] body, String encoding) throws Status {
        Buffer frame = new Buffer().write(body);
        try {
            if (frame.size() < 5) {
                throw new Status(13, "expected 1 message but got none");
            }
            byte compressed = frame.readByte();
            long length = frame.readInt() & 0xffffffffL;
            if (frame.size() != length) {
                throw new Status(13, "expected exactly 1 message");
            }
            if (compressed == 0) {
                return frame.readByteArray();
            }
            if (!"gzip".equals(encoding)) {
                throw new Status(12, "unsupported grpc-encoding: " + encoding);
            }
            Buffer plain = new Buffer();
            try (GzipSource gzip = new GzipSource(frame)) {
                while (gzip.read(plain, 8192) != -1) {
                }
            }
            return plain.readByteArray();
        } catch (IOException e) {
            throw new Status(13, e.getMessage());
        }
    }
}
