// Stands in for the update host (https://vpn.example/support/app-updates/...), which this machine
// lacks: an HTTP server on the loopback address that serves the files of the directory it is given
// under their paths (the manifest <channel>/android-arm64.json, the APKs <channel>/apk/<sha256>.apk),
// with a strong ETag and "bytes=N-" ranges (206, or the whole file when If-Range names another
// version). stall(n) holds the next file response longer than n bytes after its first n bytes until
// release() drops the connection, as a lost connection does. Point the app at it with
// -Dzenbefen.update.base=<baseUrl()>.
package servers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public final class UpdateServer implements Closeable {
    private final ServerSocket server;
    private final File root;
    private long stallAfter = -1;
    private boolean stalled;
    private volatile boolean closed;
    /** Each request as it came: "GET path" and, when asked, " Range: ..." and " If-Range: ...". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public UpdateServer(File root) throws IOException {
        this.root = root.getCanonicalFile();
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "update server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String baseUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** The next file response longer than this sends only this many bytes, then waits for release(). */
    public synchronized void stall(long bytes) {
        stallAfter = bytes;
    }

    /** Whether a response is held by stall(). */
    public synchronized boolean isStalled() {
        return stalled;
    }

    /** Drops the held response's connection. */
    public synchronized void release() {
        stalled = false;
        notifyAll();
    }

    @Override
    public void close() throws IOException {
        closed = true;
        release();
        server.close();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket socket = server.accept();
                Thread handler = new Thread(() -> serve(socket), "update server connection");
                handler.setDaemon(true);
                handler.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = String.valueOf(in.readLine()).split(" ");
            String range = null;
            String ifRange = null;
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                String name = line.substring(0, Math.max(0, line.indexOf(':'))).trim().toLowerCase(Locale.ROOT);
                String value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equals("range")) range = value;
                if (name.equals("if-range")) ifRange = value;
            }
            String path = requestLine.length > 1 ? requestLine[1] : "/";
            requests.add(requestLine[0] + " " + path + (range == null ? "" : " Range: " + range)
                    + (ifRange == null ? "" : " If-Range: " + ifRange));
            OutputStream out = socket.getOutputStream();
            File file = new File(root, path).getCanonicalFile();
            if (!requestLine[0].equals("GET") || !file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                head(out, "404 Not Found", "Content-Length: 0\r\n");
                return;
            }
            long length = file.length();
            String etag = "\"" + Long.toHexString(length) + "-" + Long.toHexString(file.lastModified()) + "\"";
            long start = 0;
            if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
                start = Long.parseLong(range.substring(6, range.length() - 1));
                if (start >= length) {
                    head(out, "416 Range Not Satisfiable", "Content-Range: bytes */" + length + "\r\nContent-Length: 0\r\n");
                    return;
                }
                head(out, "206 Partial Content", "Content-Range: bytes " + start + "-" + (length - 1) + "/" + length
                        + "\r\nETag: " + etag + "\r\nContent-Length: " + (length - start) + "\r\n");
            } else {
                head(out, "200 OK", "ETag: " + etag + "\r\nContent-Length: " + length + "\r\n");
            }
            long limit = takeStall(length - start);
            try (InputStream file2 = new FileInputStream(file)) {
                file2.skipNBytes(start);
                byte[] buffer = new byte[8192];
                long sent = 0;
                for (int read; (read = file2.read(buffer)) >= 0; sent += read) {
                    if (limit >= 0 && sent + read > limit) {
                        out.write(buffer, 0, (int) (limit - sent));
                        out.flush();
                        holdUntilReleased();
                        return;
                    }
                    out.write(buffer, 0, read);
                }
            }
            out.flush();
        } catch (IOException | InterruptedException e) {
            // The client went away; nothing is left to answer.
        }
    }

    private synchronized long takeStall(long bodyLength) {
        if (stallAfter < 0 || bodyLength <= stallAfter) return -1;
        long limit = stallAfter;
        stallAfter = -1;
        return limit;
    }

    private synchronized void holdUntilReleased() throws InterruptedException {
        stalled = true;
        notifyAll();
        while (stalled && !closed) wait();
    }

    private static void head(OutputStream out, String status, String headers) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nConnection: close\r\n" + headers + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }
}
