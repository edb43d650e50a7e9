/*
 * Stand-in server routes for the web pages that the app's web screens load and for the JS
 * bridge's network calls: image upload (multipart field "file", answered with a serverId) and
 * download by serverId, an ajax echo, and for a browser's request (its Accept names XHTML) a plain
 * page naming the address it was asked for.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WebRoutes {
    public static final String HOST = "www.translator.example";
    public static final String UPLOAD_PATH = "/ydk/image/upload";
    public static final String IMAGE_PATH = "/ydk/image/";
    public static final String ECHO_PATH = "/ydk/echo";

    /** Uploaded images by serverId. */
    private static final Map<String, byte[]> images = new ConcurrentHashMap<>();

    private WebRoutes() {
    }

    public static List<StubServer.Route> routes() {
        return List.of(WebRoutes::upload, WebRoutes::image, WebRoutes::echo, WebRoutes::page);
    }

    /** Stores an image under a new serverId (a test may also put one). */
    public static String putImage(byte[] data) {
        String id = UUID.randomUUID().toString().replace("-", "");
        images.put(id, data);
        return id;
    }

    private static StubServer.Response upload(StubServer.Request r) {
        if (!HOST.equals(r.host) || !UPLOAD_PATH.equals(r.path) || !"POST".equals(r.method)) {
            return null;
        }
        byte[] file = multipartFile(r, "file");
        if (file == null || file.length == 0) {
            return new StubServer.Response(400, "application/json", "{\"code\":400}".getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.Response.json("{\"serverId\":\"" + putImage(file) + "\"}");
    }

    private static StubServer.Response image(StubServer.Request r) {
        if (!HOST.equals(r.host) || !r.path.startsWith(IMAGE_PATH) || !"GET".equals(r.method)) {
            return null;
        }
        byte[] data = images.get(r.path.substring(IMAGE_PATH.length()));
        return data == null ? new StubServer.Response(404, "text/plain", new byte[0])
                : new StubServer.Response(200, "image/jpeg", data);
    }

    /** Answers the method, the parameters and whether the session cookie came along. */
    private static StubServer.Response echo(StubServer.Request r) {
        if (!HOST.equals(r.host) || !ECHO_PATH.equals(r.path)) {
            return null;
        }
        StringBuilder json = new StringBuilder("{\"method\":\"").append(r.method).append("\",\"params\":{");
        Map<String, String> params = r.body.length > 0 ? StubServer.parseQuery(r.bodyText()) : r.query;
        String sep = "";
        for (Map.Entry<String, String> e : params.entrySet()) {
            json.append(sep).append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append('"');
            sep = ",";
        }
        String cookie = r.header("Cookie");
        json.append("},\"login\":").append(cookie != null && cookie.contains("DICT_LOGIN=")).append('}');
        return StubServer.Response.json(json.toString());
    }

    private static StubServer.Response page(StubServer.Request r) {
        String accept = r.header("Accept");
        // A browser's Accept names XHTML; API clients' (HttpURLConnection's default too) don't.
        if (!"GET".equals(r.method) || accept == null || !accept.contains("application/xhtml+xml")) {
            return null;
        }
        String title = r.host + r.path;
        String html = "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title
                + "</h1></body></html>";
        return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes of a multipart/form-data field. */
    private static byte[] multipartFile(StubServer.Request r, String field) {
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        byte[] boundary = ("--" + type.substring(b + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        String sep = new String(boundary, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"" + field + "\"")) {
                continue;
            }
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            return content.getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }
}
