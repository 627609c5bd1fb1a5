// Stands in for the endpoints that the transport probe and the transport switch's check fetch
// (https://www.gstatic.com/generate_204, https://www.cloudflare.com/cdn-cgi/trace,
// https://www.youtube.com/generate_204), which this machine lacks: an HTTP server on the loopback
// address that answers each request with what it is given. A request takes the next queued answer
// (a status, sent after a delay) if there is one, else the standing answer of its path, else 404.
// Point the app at it with -Dzenbefen.probe.base=<baseUrl()>.
package servers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ProbeCheckServer implements Closeable {
    private final ServerSocket server;
    private final ArrayDeque<long[]> queued = new ArrayDeque<>();
    private final Map<String, Integer> standing = new ConcurrentHashMap<>();
    /** Each request as it came and was answered: "GET /generate_204 204". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public ProbeCheckServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "probe check server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String baseUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** From now on, requests for path (when nothing is queued) get status. */
    public void serve(String path, int status) {
        standing.put(path, status);
    }

    /** The next request, whatever its path, gets status after delayMillis. */
    public synchronized void next(int status, long delayMillis) {
        queued.add(new long[] {status, delayMillis});
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread worker = new Thread(() -> serve(client), "probe check");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // Only the request line matters; the checks send no body.
            }
            String[] part = requestLine == null ? new String[0] : requestLine.split(" ");
            if (part.length != 3) return;
            String path = URI.create(part[1]).getRawPath();
            long[] answer;
            synchronized (this) {
                answer = queued.poll();
            }
            int status = answer != null ? (int) answer[0] : standing.getOrDefault(path, 404);
            if (answer != null) Thread.sleep(answer[1]);
            requests.add(part[0] + " " + path + " " + status);
            client.getOutputStream().write(("HTTP/1.1 " + status + " Answer\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException | InterruptedException | RuntimeException e) {
            // The client went away, or the server was closed.
        }
    }
}
