/*
 * Stand-in for the app's bundle and map-download server, which cannot be had. Tests and runs
 * start it in the JVM; it answers HTTPS on 127.0.0.1:443 for the host names listed in stubs/hosts,
 * with the self-signed key of stubs/keystore.p12 (which the JVM also uses as its trust store, see
 * stub.jvm.args in pom.xml). It serves a data directory (stubs/data):
 *   GET  /bundles/summary.json.gz   built per request: {"bundles": {<name>: {"hash", "varying"},
 *                                    ..., "vectormap": {"hash", "size"}}} (hash = MD5 of the
 *                                    content; "varying" for the names in bundles/varying.txt)
 *   GET  /bundles/<name>.json.gz    gzip of bundles/<name>.json (no Content-Encoding: the
 *                                    resource itself is gzip data)
 *   GET  /bundles/details/<layer>/<id>.json, GET/HEAD /vectormap/vectormap.zip (Range: 206 +
 *                                    Content-Range) and any other file, Content-Type by extension.
 * The /bundles/ and /vectormap/ paths answer 401 without the app's Basic credentials; anything
 * missing is 404. Uses the JDK only.
 */
package com.js.kamobil.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer implements HttpHandler, AutoCloseable {

    /** The Basic credentials as the app sends them (Globals.BUNDLE_AUTH, OFFLINE_MAP_AUTH). */
    public static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("app:PASSWORD_PLACEHOLDER".getBytes(StandardCharsets.UTF_8));
    /** URL path of the map zip (Globals.OFFLINE_MAP_URL). */
    public static final String MAP_PATH = "/vectormap/vectormap.zip";

    private static final char[] PASSWORD = "kamobil".toCharArray();
    private static StubServer sRunning;

    private final HttpsServer mServer;
    private final ExecutorService mExecutor;
    private volatile File mDataDir;
    private final List<String> mRequests = new ArrayList<String>();
    private final Object mHoldLock = new Object();
    private long mHoldMapAfter = -1;

    /**
     * Starts the stand-in on port 443 of the app host's loopback address serving dataDir, or, if one already runs in this JVM,
     * points it at dataDir and returns it. One started by another class loader (a test class with
     * another Robolectric configuration) is stopped first, to free the port. The key comes from the trust store file the JVM flags
     * name (javax.net.ssl.trustStore), else stubs/keystore.p12.
     */
    public static synchronized StubServer start(File dataDir) throws Exception {
        if (sRunning == null) {
            Object other = System.getProperties().get(StubServer.class.getName());
            if (other instanceof AutoCloseable) {
                ((AutoCloseable) other).close();
            }
            sRunning = new StubServer(new File(System.getProperty("javax.net.ssl.trustStore", "stubs/keystore.p12")));
        }
        System.getProperties().put(StubServer.class.getName(), sRunning);
        sRunning.mDataDir = dataDir;
        return sRunning;
    }

    private StubServer(File keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keystore);
        try {
            ks.load(in, PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // Listens where the hosts file (stubs/hosts) puts the app's host, a loopback address.
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("app-server.example"), 443), 50);
        mServer.setHttpsConfigurator(new HttpsConfigurator(ssl));
        mServer.createContext("/", this);
        // Several threads, so a held map download does not block other requests.
        mExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            }
        });
        mServer.setExecutor(mExecutor);
        mServer.start();
    }

    /** Stops the server and frees the port. */
    public void stop() {
        synchronized (StubServer.class) {
            releaseMap();
            mServer.stop(0);
            mExecutor.shutdownNow();
            if (sRunning == this) sRunning = null;
        }
    }

    @Override
    public void close() {
        stop();
    }

    public File getDataDir() {
        return mDataDir;
    }

    /** Requests seen so far, e.g. "GET /bundles/summary.json.gz" or "GET /vectormap/vectormap.zip Range: bytes=100-". */
    public List<String> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<String>(mRequests);
        }
    }

    public void clearRequests() {
        synchronized (mRequests) {
            mRequests.clear();
        }
    }

    /** Map GETs send this many bytes of their body, then wait (up to 60 s) for releaseMap(). */
    public void holdMapAfter(long bytes) {
        synchronized (mHoldLock) {
            mHoldMapAfter = bytes;
        }
    }

    /** Ends holdMapAfter: held and later map GETs run to the end. */
    public void releaseMap() {
        synchronized (mHoldLock) {
            mHoldMapAfter = -1;
            mHoldLock.notifyAll();
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            String range = ex.getRequestHeaders().getFirst("Range");
            synchronized (mRequests) {
                mRequests.add(method + " " + path + (range != null ? " Range: " + range : ""));
            }
            boolean head = "HEAD".equals(method);
            if (!head && !"GET".equals(method)) {
                send(ex, 405, "text/plain", null);
                return;
            }
            if ((path.startsWith("/bundles/") || path.startsWith("/vectormap/"))
                    && !AUTHORIZATION.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"bundles\"");
                send(ex, 401, "text/plain", head ? null : "Unauthorized\n".getBytes(StandardCharsets.UTF_8));
                return;
            }
            File dataDir = mDataDir;
            File bundleDir = new File(dataDir, "bundles");
            if (path.equals("/bundles/summary.json.gz")) {
                send(ex, 200, "application/gzip", head ? null : gzip(summary(bundleDir)));
                return;
            }
            Matcher m = Pattern.compile("/bundles/([\\w-]+)\\.json\\.gz").matcher(path);
            if (m.matches()) {
                File json = new File(bundleDir, m.group(1) + ".json");
                if (json.isFile()) {
                    send(ex, 200, "application/gzip", head ? null : gzip(Files.readAllBytes(json.toPath())));
                } else {
                    send(ex, 404, "text/plain", null);
                }
                return;
            }
            File file = new File(dataDir, path);
            if (path.contains("..") || !file.isFile()) {
                send(ex, 404, "text/plain", null);
                return;
            }
            sendFile(ex, file, head, range, path.equals(MAP_PATH));
        } catch (Exception e) {
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // The headers were already sent, or the client has gone.
            }
        } finally {
            ex.close();
        }
    }

    private byte[] summary(File bundleDir) throws Exception {
        List<String> varying = new ArrayList<String>();
        File varyingFile = new File(bundleDir, "varying.txt");
        if (varyingFile.isFile()) {
            for (String line : Files.readAllLines(varyingFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().startsWith("#")) varying.add(line.trim());
            }
        }
        StringBuilder sb = new StringBuilder("{\"bundles\": {");
        File[] files = bundleDir.listFiles();
        if (files == null) files = new File[0];
        Arrays.sort(files);
        for (File f : files) {
            String name = f.getName();
            if (f.isFile() && name.endsWith(".json")) {
                name = name.substring(0, name.length() - 5);
                sb.append('"').append(name).append("\": {\"hash\": \"").append(md5(Files.readAllBytes(f.toPath())))
                        .append("\", \"varying\": ").append(varying.contains(name)).append("}, ");
            }
        }
        // Always listed (the app reads it unconditionally); a missing zip counts as empty content.
        File map = new File(mDataDir, MAP_PATH);
        byte[] mapBytes = map.isFile() ? Files.readAllBytes(map.toPath()) : new byte[0];
        sb.append("\"vectormap\": {\"hash\": \"").append(md5(mapBytes)).append("\", \"size\": ").append(mapBytes.length).append("}}}\n");
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private void sendFile(HttpExchange ex, File file, boolean head, String range, boolean isMap) throws Exception {
        long length = file.length();
        long start = 0;
        int status = 200;
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null) {
            Matcher m = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range.trim());
            if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
                send(ex, 416, "text/plain", null);
                return;
            }
            start = Long.parseLong(m.group(1));
            long end = m.group(2).isEmpty() ? length - 1 : Math.min(Long.parseLong(m.group(2)), length - 1);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            length = end + 1;
            status = 206;
        }
        String name = file.getName();
        String type = name.endsWith(".json") ? "application/json"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".png") ? "image/png"
                : name.endsWith(".zip") ? "application/zip"
                : "application/octet-stream";
        ex.getResponseHeaders().set("Content-Type", type);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length - start));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, length - start);
        InputStream in = new FileInputStream(file);
        try {
            OutputStream out = ex.getResponseBody();
            in.skip(start);
            byte[] buf = new byte[4096];
            long pos = start;
            long sent = 0;
            while (pos < length) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length - pos));
                if (n < 0) break;
                out.write(buf, 0, n);
                pos += n;
                sent += n;
                if (isMap) waitWhileHeld(sent, out);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    private void waitWhileHeld(long sent, OutputStream out) throws Exception {
        synchronized (mHoldLock) {
            if (mHoldMapAfter < 0 || sent < mHoldMapAfter) return;
        }
        out.flush();
        long until = System.currentTimeMillis() + 60000;
        synchronized (mHoldLock) {
            while (mHoldMapAfter >= 0 && sent >= mHoldMapAfter && System.currentTimeMillis() < until) {
                mHoldLock.wait(100);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream gz = new GZIPOutputStream(bytes);
        gz.write(data);
        gz.close();
        return bytes.toByteArray();
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
