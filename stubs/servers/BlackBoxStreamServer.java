// Stands in for the black-box event-stream server (https://vpn.bark.example/support/black-box/v1/stream),
// which this machine lacks: an HTTP server on the loopback address that streams, as server-sent
// events, the events it is given. Each stream request with a bearer token that was not rejected
// gets a "ready" event carrying the request's Last-Event-ID as its id, then every posted event with
// a larger id (ids count the posted events from 1), then each new one as it is posted. A rejected
// token gets 401. Point the app at it with -Dzenbefen.blackbox.base=<baseUrl()>.
package servers;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BlackBoxStreamServer implements Closeable {
    private final ServerSocket server;
    private final List<String> events = new ArrayList<>();
    private final Set<String> rejected = ConcurrentHashMap.newKeySet();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;
    /** Each stream request as it came: "token lastEventId" (lastEventId empty when absent). */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public BlackBoxStreamServer() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "black-box stream server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public String baseUrl() {
        return "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort();
    }

    /** Streams data (one event's JSON) to every open stream and later ones; returns its id. */
    public synchronized long post(String data) {
        events.add(data);
        notifyAll();
        return events.size();
    }

    /** Answers this token's stream requests with 401 from now on. */
    public void reject(String token) {
        rejected.add(token);
    }

    @Override
    public void close() throws IOException {
        closed = true;
        synchronized (this) {
            notifyAll();
        }
        server.close();
        for (Socket client : clients) client.close();
    }

    private void accept() {
        while (!closed) {
            try {
                Socket client = server.accept();
                clients.add(client);
                Thread worker = new Thread(() -> serve(client), "black-box stream");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            String token = null;
            String lastEventId = "";
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                int colon = header.indexOf(':');
                if (colon < 0) continue;
                String name = header.substring(0, colon).trim().toLowerCase(Locale.ROOT);
                String value = header.substring(colon + 1).trim();
                if (name.equals("authorization") && value.startsWith("Bearer ")) token = value.substring(7);
                if (name.equals("last-event-id")) lastEventId = value;
            }
            OutputStream out = client.getOutputStream();
            if (requestLine == null || !requestLine.startsWith("GET /support/black-box/v1/stream")) {
                out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            requests.add(token + " " + lastEventId);
            if (token == null || rejected.contains(token)) {
                out.write("HTTP/1.1 401 Unauthorized\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            long sent = lastEventId.isEmpty() ? 0 : Long.parseLong(lastEventId);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/event-stream; charset=utf-8\r\nCache-Control: no-cache\r\n"
                    + "Connection: close\r\n\r\nevent: ready\nid: " + sent + "\n\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (!closed) {
                String data;
                synchronized (this) {
                    while (!closed && events.size() <= sent) wait();
                    if (closed) return;
                    data = events.get((int) sent);
                }
                sent++;
                out.write(("event: report\nid: " + sent + "\ndata: " + data.replace("\n", "\ndata: ") + "\n\n")
                        .getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException | RuntimeException e) {
            // The app closed the stream, or the server was closed.
        } finally {
            clients.remove(client);
        }
    }
}
