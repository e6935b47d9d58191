/*
 * Stand-in for the platform's server (not the real one): serves books and capture grants from a
 * folder, on this machine, to the contract in the README.
 *
 * The folder's layout:
 *   books/{item}.r{rev}       the bytes of revision rev of book item
 *   platform.properties       read again on every request:
 *     session.{id}={token}          the device session id and the token it must bear
 *     grant.{screen}.{item}={ms}    capture allowed on that screen and item for ms from the request
 *     blocked.{deviceId}=true       a device that the platform blocks
 *     whole.{item}=true             that book is sent whole (200) even for a Range, as some servers do
 *
 * Run on its own: java stubs/PlatformServer.java 8765 FOLDER
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public final class PlatformServer {
    private final File folder;
    private final HttpServer http;

    public PlatformServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/books/", this::book);
        http.createContext("/capture", this::capture);
        http.setExecutor(Executors.newCachedThreadPool());
    }

    public PlatformServer start() { http.start(); return this; }

    public static void main(String[] args) throws IOException {
        new PlatformServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("platform stand-in on http://127.0.0.1:" + args[0] + "/");
    }

    private void book(HttpExchange ex) throws IOException {
        String item = ex.getRequestURI().getPath().substring("/books/".length());
        File f = new File(new File(folder, "books"), item + ".r" + query(ex).get("rev"));
        if (!f.isFile()) { send(ex, 404, new byte[0]); return; }
        long from = 0, len = f.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        if ("true".equals(settings().getProperty("whole." + item))) range = null;
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= len) { send(ex, 416, new byte[0]); return; }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (len - 1) + "/" + len);
        }
        ex.sendResponseHeaders(range != null ? 206 : 200, len - from);
        try (RandomAccessFile in = new RandomAccessFile(f, "r"); OutputStream out = ex.getResponseBody()) {
            in.seek(from);
            byte[] b = new byte[64 * 1024];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        }
    }

    private void capture(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        Properties p = settings();
        String token = p.getProperty("session." + q.get("session"));
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (token == null || !("Bearer " + token).equals(auth)) { send(ex, 401, new byte[0]); return; }
        boolean blocked = "true".equals(p.getProperty("blocked." + q.get("device")));
        String ms = p.getProperty("grant." + q.get("screen") + "." + q.get("item"));
        boolean allow = !blocked && ms != null;
        long until = allow ? System.currentTimeMillis() + Long.parseLong(ms) : 0;
        send(ex, 200, ("{\"allow\": " + allow + ", \"until\": " + until + ", \"blocked\": " + blocked + "}")
                .getBytes(StandardCharsets.UTF_8));
    }

    private Properties settings() throws IOException {
        Properties p = new Properties();
        File f = new File(folder, "platform.properties");
        if (f.isFile()) try (InputStream in = new FileInputStream(f)) { p.load(in); }
        return p;
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) q.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}
