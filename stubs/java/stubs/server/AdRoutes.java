/*
 * Stand-in server routes for the launch ad and statistics: the ad list (impservice.../imp/request.s), the ad image
 * (/imp/img, a solid PNG of the requested size), the show feedback post (/imp/log), the monitor pings (/imp/clk and
 * the ad-monitoring host v.admaster.com.cn) and the usage-log collector (fanyi.youdao.com/appapi/log, method
 * batchLog). Each answer is computed from its request.
 */
package stubs.server;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public final class AdRoutes {

    private static final String AD_HOST = "impservice.dictapp.youdao.com";
    private static final String MMA_HOST = "v.admaster.com.cn";
    private static final long DAY = 24 * 3600 * 1000L;

    private AdRoutes() {
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(AdRoutes::adList);
        routes.add(AdRoutes::image);
        routes.add(AdRoutes::feedback);
        routes.add(AdRoutes::ping);
        routes.add(AdRoutes::logCollector);
        return routes;
    }

    /** /imp/request.s?req=&uid=&memberid=&width=&height=: one member with one ad for the screen, valid a week. */
    private static StubServer.Response adList(StubServer.Request r) {
        if (!AD_HOST.equals(r.host) || !"/imp/request.s".equals(r.path)) {
            return null;
        }
        String uid = r.param("uid");
        String width = r.param("width");
        String height = r.param("height");
        if (uid == null || !isNumber(width) || !isNumber(height)) {
            return new StubServer.Response(400, "text/plain", "uid, width and height required"
                    .getBytes(StandardCharsets.UTF_8));
        }
        String id = "ad" + Integer.toHexString((uid + width + height).hashCode());
        long now = System.currentTimeMillis();
        String base = "http://" + AD_HOST + "/imp/";
        String json = "[{\"memberId\":\"" + r.param("memberid") + "\",\"mimeWidth\":\"" + width
                + "\",\"mimeHeight\":\"" + height + "\",\"ads\":[{\"advId\":\"" + id
                + "\",\"startTime\":\"" + (now - DAY) + "\",\"endTime\":\"" + (now + 7 * DAY)
                + "\",\"advType\":\"1\",\"entity\":\"" + id + "-e\",\"title\":\"" + id
                + "\",\"mimeSrc\":\"" + base + "img?id=" + id + "&w=" + width + "&h=" + height
                + "\",\"link\":\"http://www.translator.example/activity/center?ad=" + id
                + "\",\"monitorUrl\":\"http://" + MMA_HOST + "/i/" + id
                + "\",\"monitorClickUrl\":\"" + base + "clk?id=" + id + "\"}]}]";
        return StubServer.Response.json(json);
    }

    /** /imp/img?id=&w=&h=: a PNG of w x h (at most 2048 each), its colour taken from the id. */
    private static StubServer.Response image(StubServer.Request r) throws IOException {
        if (!AD_HOST.equals(r.host) || !"/imp/img".equals(r.path)) {
            return null;
        }
        if (!isNumber(r.param("w")) || !isNumber(r.param("h"))) {
            return new StubServer.Response(400, "text/plain", "w and h required".getBytes(StandardCharsets.UTF_8));
        }
        int w = Math.max(1, Math.min(2048, Integer.parseInt(r.param("w"))));
        int h = Math.max(1, Math.min(2048, Integer.parseInt(r.param("h"))));
        return png(w, h, String.valueOf(r.param("id")));
    }

    /** A plain picture: a PNG of w x h in one colour, taken from the name. */
    static StubServer.Response png(int w, int h, String name) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xFF000000 | name.hashCode()));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return new StubServer.Response(200, "image/png", out.toByteArray());
    }

    /** POST /imp/log?keyfrom=&uid=: takes a JSON array of show records; answers how many it took. */
    private static StubServer.Response feedback(StubServer.Request r) {
        if (!AD_HOST.equals(r.host) || !"/imp/log".equals(r.path)) {
            return null;
        }
        String body = r.bodyText().trim();
        if (!"POST".equals(r.method) || !body.startsWith("[") || r.param("keyfrom") == null) {
            return new StubServer.Response(400, "text/plain", "JSON array post expected".getBytes(StandardCharsets.UTF_8));
        }
        int records = body.equals("[]") ? 0 : body.split("\"imprTime\"", -1).length - 1;
        return StubServer.Response.json("{\"code\":0,\"count\":" + records + "}");
    }

    /** Monitor pings: /imp/clk on the ad host, anything on the monitoring host. */
    private static StubServer.Response ping(StubServer.Request r) {
        boolean click = AD_HOST.equals(r.host) && "/imp/clk".equals(r.path);
        if (!click && !MMA_HOST.equals(r.host)) {
            return null;
        }
        return new StubServer.Response(204, "text/plain", new byte[0]);
    }

    /** fanyi.youdao.com/appapi/log, method batchLog: a JSON array of count logs; 200 when they agree. */
    private static StubServer.Response logCollector(StubServer.Request r) {
        if (!"fanyi.youdao.com".equals(r.host) || !"/appapi/log".equals(r.path)
                || !"batchLog".equals(r.param("method"))) {
            return null;
        }
        String batch = r.param("batchLog");
        String count = r.param("count");
        if (batch == null || !isNumber(count)) {
            return new StubServer.Response(400, "text/plain", "batchLog and count required".getBytes(StandardCharsets.UTF_8));
        }
        int logs = 0;
        try {
            logs = new org.json.JSONArray(batch).length();
        } catch (org.json.JSONException e) {
            return new StubServer.Response(400, "text/plain", "batchLog is no JSON array".getBytes(StandardCharsets.UTF_8));
        }
        if (logs != Integer.parseInt(count)) {
            return new StubServer.Response(400, "text/plain", "count mismatch".getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.Response.json("{\"code\":0,\"count\":" + logs + "}");
    }

    private static boolean isNumber(String s) {
        return s != null && s.matches("\\d{1,9}");
    }
}
