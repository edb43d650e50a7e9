/*
 * Stand-in server. The servers that the app calls (dictionary, translation, OCR, speech, accounts, ads, logs,
 * push registration, updates, ...) can't be had here: this one answers them on 127.0.0.1, by host and path,
 * computing each answer from the request. The JVM's http.proxyHost/http.proxyPort point HttpURLConnection,
 * OkHttp and Volley at it; stubs/hosts (-Djdk.net.hosts.file) maps the hosts to 127.0.0.1 for clients that
 * ignore the proxy, which reach it on port 80 when that port is free, and https:// addresses on port 443 with the
 * self-signed key stubs/stub.jks (made by keytool for the hosts' names), which start() makes this JVM trust.
 * Each part of the app has its routes in a class of this package named in AREAS, with a static routes() method.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class StubServer {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String host;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String host, String path, Map<String, String> query,
                Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        /** Query parameters, and form fields of a url-encoded body. */
        public String param(String name) {
            String v = query.get(name);
            if (v == null && body.length > 0 && !bodyText().startsWith("{")) {
                v = parseQuery(bodyText()).get(name);
            }
            return v;
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }
    }

    /** An answer: status, type, body and extra headers. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();

        public Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(String json) {
            return new Response(200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public static Response text(String text) {
            return new Response(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public Response header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    /** A route answers the requests it knows, or returns null. */
    public interface Route {
        Response answer(Request request) throws IOException;
    }

    /** The route classes, one per part of the app; a missing one is passed over. */
    private static final String[] AREAS = {
            "stubs.server.TranslateRoutes", "stubs.server.DictRoutes", "stubs.server.OcrRoutes",
            "stubs.server.VoiceRoutes", "stubs.server.AccountRoutes", "stubs.server.WebRoutes",
            "stubs.server.PushRoutes", "stubs.server.AdRoutes", "stubs.server.AppRoutes",
    };

    public static final int DEFAULT_PORT = 18080;

    private static HttpServer server;
    private static HttpServer port80;
    /** https:// addresses of the hosts file reach port 443; the key (stubs/stub.jks) is trusted by this JVM. */
    private static HttpsServer port443;
    private static final String KEYSTORE_PASSWORD = "stubpass";
    private static final List<Route> routes = new ArrayList<>();
    private static final List<Request> seen = Collections.synchronizedList(new ArrayList<>());

    private StubServer() {
    }

    /** Opens a listener, or returns null where its port can't be had. */
    private interface Opener {
        HttpServer open() throws IOException, GeneralSecurityException;
    }

    /**
     * Starts the server once (port from -Dstub.port, else 18080) and points the JVM's HTTP proxy at it. The listeners
     * are kept in the system properties, so that each Robolectric sandbox, which loads this class anew, shares them:
     * every start() hands them to the routes of the caller's sandbox.
     */
    @SuppressWarnings("unchecked")
    public static synchronized int start() throws IOException {
        if (server == null) {
            for (String area : AREAS) {
                try {
                    routes.addAll((List<Route>) Class.forName(area).getMethod("routes").invoke(null));
                } catch (ClassNotFoundException e) {
                    // that part has no routes yet
                } catch (ReflectiveOperationException e) {
                    throw new IOException(e);
                }
            }
        }
        // answers go out at once, not held back for the client's acknowledgement (Nagle's algorithm)
        System.setProperty("sun.net.httpserver.nodelay", "true");
        int port = Integer.getInteger("stub.port", DEFAULT_PORT);
        server = serve("stubs.server.proxy", () -> HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
        if (server == null) {
            throw new IOException("port " + port + " is taken");
        }
        port80 = serve("stubs.server.80", () -> HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50));
        port443 = (HttpsServer) serve("stubs.server.443", StubServer::openHttps);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        System.setProperty("http.nonProxyHosts", "");
        return server.getAddress().getPort();
    }

    private static HttpServer serve(String key, Opener opener) {
        Object shared = System.getProperties().get(key);
        HttpServer listener;
        if (shared instanceof HttpServer) {
            listener = (HttpServer) shared;
            listener.removeContext("/");
        } else {
            try {
                listener = opener.open();
            } catch (IOException | GeneralSecurityException e) {
                return null; // taken, or not allowed: the proxy port serves alone
            }
            if (listener == null) {
                return null;
            }
            listener.start();
            System.getProperties().put(key, listener);
        }
        listener.createContext("/", StubServer::handle);
        return listener;
    }

    private static HttpServer openHttps() throws IOException, GeneralSecurityException {
        File keystore = new File(System.getProperty("stub.keystore", "stubs/stub.jks"));
        if (!keystore.isFile()) {
            return null;
        }
        try (FileInputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, KEYSTORE_PASSWORD.toCharArray());
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, KEYSTORE_PASSWORD.toCharArray());
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(store);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            System.setProperty("javax.net.ssl.trustStore", keystore.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", KEYSTORE_PASSWORD);
            return https;
        }
    }

    public static synchronized void stop() {
        for (String key : new String[] {"stubs.server.proxy", "stubs.server.80", "stubs.server.443"}) {
            Object shared = System.getProperties().remove(key);
            if (shared instanceof HttpServer) {
                ((HttpServer) shared).stop(0);
            }
        }
        server = null;
        port80 = null;
        port443 = null;
        routes.clear();
    }

    /** The requests answered so far, oldest first. */
    public static List<Request> requests() {
        synchronized (seen) {
            return new ArrayList<>(seen);
        }
    }

    public static void clearRequests() {
        seen.clear();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = ex.getRequestHeaders().getFirst("Host");
            }
            if (host != null && host.contains(":")) {
                host = host.substring(0, host.indexOf(':'));
            }
            byte[] body = readAll(ex.getRequestBody());
            Request request = new Request(ex.getRequestMethod(), host, uri.getPath(),
                    parseQuery(uri.getRawQuery()), ex.getRequestHeaders(), body);
            seen.add(request);
            Response response = null;
            synchronized (StubServer.class) {
                for (Route route : routes) {
                    response = route.answer(request);
                    if (response != null) {
                        break;
                    }
                }
            }
            if (response == null) {
                response = new Response(404, "text/plain", ("no stand-in for " + host + uri.getPath())
                        .getBytes(StandardCharsets.UTF_8));
            }
            for (Map.Entry<String, List<String>> h : response.headers.entrySet()) {
                for (String v : h.getValue()) {
                    ex.getResponseHeaders().add(h.getKey(), v);
                }
            }
            ex.getResponseHeaders().set("Content-Type", response.contentType);
            ex.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(response.body);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            byte[] msg = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, msg.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(msg);
            }
        } finally {
            ex.close();
        }
    }

    public static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Runs the server until the process ends: java -cp ... stubs.server.StubServer */
    public static void main(String[] args) throws Exception {
        System.out.println("stand-in server on 127.0.0.1:" + start());
        Thread.currentThread().join();
    }
}
