/*
 * One HttpServer routes every path to handle, which picks the status page, the live stream or a
 * file of the folder. The listeners list, guarded by its own lock, is shared by sendLive, which
 * adds and removes each listener, and sendStatus, which reads it. start must come before requests;
 * stop ends the server and interrupts any live stream.
 */
package streamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

/**
 * Stand-in for the Shoutcast-style stream server that the playlists' remote files and live stream
 * come from. On 127.0.0.1 it serves:
 * - GET /<file>: an audio file of the folder;
 * - GET /live: an endless live stream, the folder's first .mp3 written over and over at the
 *   bitrate, titled by that file's name (icy-name);
 * - GET /7.html: the status page, one line in its body with the real figures:
 *   "listeners now on /live,online,peak,max listeners,unique listeners,bitrate,title".
 * Run: java stubs/streamserver/StreamServer.java [port 8765] [folder src/main/assets] [max listeners 32]
 */
public class StreamServer {
    /** kbit/s: reported on the status page and the pace of /live. */
    public static final int BITRATE = 128;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path folder;
    private final int maxListeners;
    /** The address of each listener now on /live. */
    private final List<String> listeners = new ArrayList<>();
    private int peakListeners;

    public StreamServer(int port, Path folder, int maxListeners) throws IOException {
        this.folder = folder;
        this.maxListeners = maxListeners;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        // /live holds its thread for as long as the listener stays.
        server.setExecutor(executor);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String name = exchange.getRequestURI().getPath().substring(1);
            if (name.equals("7.html")) {
                sendStatus(exchange);
            } else if (name.equals("live")) {
                sendLive(exchange);
            } else if (!name.isEmpty() && Files.isRegularFile(folder.resolve(name))) {
                Path file = folder.resolve(name);
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, Files.size(file));
                Files.copy(file, exchange.getResponseBody());
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void sendStatus(HttpExchange exchange) throws IOException {
        Path live = liveFile();
        String line;
        synchronized (listeners) {
            line = listeners.size() + "," + (live != null ? 1 : 0) + "," + peakListeners + "," + maxListeners + ","
                    + new HashSet<>(listeners).size() + "," + BITRATE + "," + (live != null ? title(live) : "");
        }
        byte[] page = ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        exchange.getResponseBody().write(page);
    }

    private void sendLive(HttpExchange exchange) throws IOException {
        Path live = liveFile();
        String listener = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (listeners) {
            if (live == null || listeners.size() >= maxListeners) {
                exchange.sendResponseHeaders(live == null ? 404 : 503, -1);
                return;
            }
            listeners.add(listener);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] data = Files.readAllBytes(live);
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", title(live));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // Unlike a Shoutcast server, it never sends in-stream metadata (icy-metaint) even when
            // a client asks for it, so the title reaches clients only through the header and the
            // status page.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = 4096;
            while (true) {
                for (int offset = 0; offset < data.length; offset += chunk) {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    Thread.sleep(chunk * 8L / BITRATE);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away, or the server stops.
        } finally {
            synchronized (listeners) {
                listeners.remove(listener);
            }
        }
    }

    private Path liveFile() throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.toString().endsWith(".mp3")).sorted().findFirst().orElse(null);
        }
    }

    private static String title(Path file) {
        String name = file.getFileName().toString();
        return name.substring(0, name.lastIndexOf('.'));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path folder = Paths.get(args.length > 1 ? args[1] : "src/main/assets");
        int maxListeners = args.length > 2 ? Integer.parseInt(args[2]) : 32;
        StreamServer server = new StreamServer(port, folder, maxListeners);
        server.start();
        System.out.println("Stream server on http://localhost:" + server.getPort() + "/ serving " + folder
                + " (live: /live, status: /7.html)");
    }
}
