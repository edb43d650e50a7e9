/*
 * Stand-in for the servers of the voice conversation translator (com.youdao.ydvoicetranslator): its
 * translation API (api-one.example/appapi/translate, the en<->zh-CHS pairs), the sentence translation
 * for the other pairs (translate.example/appapi/bing), the speech of a translation
 * (api-two.example/dictvoice) and the upload of a recording with its recognised text
 * (api-one.example/appapi/mediadata/log). Translations and audio are computed as TranslateRoutes
 * computes them, from its word list; the upload is checked and answered with what was received.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class VoiceRoutes {

    private VoiceRoutes() {
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(request -> {
            String key = request.host + request.path;
            switch (key) {
                case "api-one.example/appapi/translate": {
                    String q = request.param("q");
                    if (q == null || q.trim().isEmpty()) {
                        return StubServer.Response.json("{\"errorCode\":20,\"translateResult\":[]}");
                    }
                    JsonObject pair = new JsonObject();
                    pair.addProperty("src", q);
                    pair.addProperty("tgt", TranslateRoutes.translate(q, "EN2ZH_CN".equals(request.param("type"))));
                    JsonArray line = new JsonArray();
                    line.add(pair);
                    JsonArray result = new JsonArray();
                    result.add(line);
                    JsonObject answer = new JsonObject();
                    answer.addProperty("errorCode", 0);
                    answer.addProperty("type", request.param("type"));
                    answer.add("translateResult", result);
                    return StubServer.Response.json(answer.toString());
                }
                case "translate.example/appapi/bing":
                    return StubServer.Response.json(
                            TranslateRoutes.translateA(request.param("text"), request.param("to")).toString());
                // As in TranslateRoutes, the spoken translation is silent audio sized by the text
                // and the rate, not speech.
                case "api-two.example/dictvoice":
                    return new StubServer.Response(200, "audio/wav",
                            TranslateRoutes.wav(request.param("audio"), request.param("rate")));
                case "api-one.example/appapi/mediadata/log":
                    return uploadAnswer(request);
                default:
                    return null;
            }
        });
        return routes;
    }

    /** The recording must be a WAV file in the multipart field "file"; the text comes JS-escaped. */
    private static StubServer.Response uploadAnswer(StubServer.Request request) {
        byte[] file = multipartFile(request, "file");
        JsonObject answer = new JsonObject();
        if (!"POST".equals(request.method) || file == null || file.length < 44
                || !"RIFF".equals(new String(file, 0, 4, StandardCharsets.ISO_8859_1))) {
            answer.addProperty("code", 1);
            answer.addProperty("msg", "no wav file");
            return new StubServer.Response(400, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        }
        answer.addProperty("code", 0);
        answer.addProperty("bytes", file.length);
        answer.addProperty("text", unescape(request.param("text")));
        answer.addProperty("le", unescape(request.param("le")));
        return StubServer.Response.json(answer.toString());
    }

    /** Undoes JavaScript's escape(): %XX and %uXXXX. */
    static String unescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 5 < s.length() && s.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else if (c == '%' && i + 2 < s.length()) {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static byte[] multipartFile(StubServer.Request r, String field) {
        String type = r.header("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            return null;
        }
        String sep = "--" + type.substring(b + 9);
        String body = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(sep))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd >= 0 && part.substring(0, headerEnd).contains("name=\"" + field + "\"")) {
                String content = part.substring(headerEnd + 4);
                if (content.endsWith("\r\n")) {
                    content = content.substring(0, content.length() - 2);
                }
                return content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        return null;
    }
}
