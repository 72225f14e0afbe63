/*
 * The backend stand-in, written for this project: a small static HTTP server on the loopback
 * interface that serves stubs/server/www (the screen script app.js, the audio it streams, the ad
 * mediation config). It uses only the JDK (com.sun.net.httpserver), so it runs from tests
 * in-process and from a shell as a single source file:
 *
 *   java stubs/server/BackendServer.java [port [www directory]]
 *
 * (port 8765 and stubs/server/www under the working directory by default; port 0 picks a free
 * one). The app finds it through app.api.request.ApiCommand.backendUrl or the system property
 * app.backend.url (default http://127.0.0.1:8765/).
 */
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class BackendServer {

    public static final int DEFAULT_PORT = 8765;

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final File root;
    private HttpServer http;
    private ExecutorService threads;
    private int port = -1;

    /** Serves the files under root. */
    public BackendServer(File root) {
        this.root = root.getAbsoluteFile();
    }

    /** Serves stubs/server/www, looked up from the working directory and its parents. */
    public static BackendServer withDefaultRoot() {
        return new BackendServer(defaultRoot());
    }

    public static File defaultRoot() {
        File dir = new File("").getAbsoluteFile();
        while (dir != null) {
            File www = new File(dir, "stubs/server/www");
            if (new File(www, "app.js").isFile()) {
                return www;
            }
            dir = dir.getParentFile();
        }
        throw new IllegalStateException("stubs/server/www not found from " + new File("").getAbsolutePath());
    }

    /** Starts serving on 127.0.0.1:port (0: a free port) and returns the port. */
    public synchronized int start(int port) throws IOException {
        if (http != null) {
            return this.port;
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        threads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "BackendServer");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(threads);
        http.createContext("/", new FileHandler());
        http.start();
        this.port = http.getAddress().getPort();
        return this.port;
    }

    /** The port it serves on (still the last one after stop), -1 before start. */
    public synchronized int getPort() {
        return port;
    }

    /** http://127.0.0.1:PORT/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public File getRoot() {
        return root;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            threads.shutdownNow();
            http = null;
            threads = null;
        }
    }

    /** Serves until the process is stopped. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        final BackendServer server = args.length > 1 ? new BackendServer(new File(args[1])) : withDefaultRoot();
        server.start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Backend stand-in serving " + server.getRoot() + " at " + server.getBaseUrl());
        new java.util.concurrent.CountDownLatch(1).await();
    }

    private final class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                String method = exchange.getRequestMethod();
                boolean head = "HEAD".equals(method);
                if (!head && !"GET".equals(method)) {
                    sendText(exchange, 405, "method not allowed");
                    return;
                }
                File file = resolve(exchange.getRequestURI());
                if (file == null) {
                    sendText(exchange, 404, "not found");
                    return;
                }
                sendFile(exchange, file, head);
            } finally {
                exchange.close();
            }
        }
    }

    /** The file under root that the path names, or null (missing, a directory, or outside root). */
    private File resolve(URI uri) throws IOException {
        String path = uri.getPath();
        if (path == null || path.isEmpty() || path.endsWith("/")) {
            return null;
        }
        File file = new File(root, path.substring(1)).getCanonicalFile();
        if (!file.getPath().startsWith(root.getCanonicalPath() + File.separator) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static void sendFile(HttpExchange exchange, File file, boolean head) throws IOException {
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int status = 200;
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", contentType(file.getName()));
        headers.set("Accept-Ranges", "bytes");
        headers.set("Cache-Control", "no-cache");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = RANGE.matcher(range.trim());
            if (m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
                if (m.group(1).isEmpty()) {
                    start = Math.max(0, length - Long.parseLong(m.group(2)));
                } else {
                    start = Long.parseLong(m.group(1));
                    if (!m.group(2).isEmpty()) {
                        end = Math.min(end, Long.parseLong(m.group(2)));
                    }
                }
                if (start >= length || start > end) {
                    headers.set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                status = 206;
                headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
        }
        long count = end - start + 1;
        if (head) {
            headers.set("Content-Length", Long.toString(count));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = count;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = (text + "\n").getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".js")) return "application/javascript; charset=utf-8";
        if (n.endsWith(".json")) return "application/json; charset=utf-8";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".txt")) return "text/plain; charset=utf-8";
        return "application/octet-stream";
    }
}
