/*
 * Stand-in server routes for the app's own service calls of the start and settings screens:
 * the satisfaction-survey score (NPSActivity), the software update check (SoftwareUpdater), and the
 * note app's usage and install reports (YNoteStats).
 */
package stubs.server;

import java.util.ArrayList;
import java.util.List;

public final class AppRoutes {

    private static final String HOST = "fanyi.youdao.com";

    /** The newest release the update service offers; a test may publish a newer one. */
    private static volatile String latestVersion = "3.3.0";

    /** The survey scores received so far, oldest first. */
    private static final List<Integer> scores = new ArrayList<>();

    private AppRoutes() {
    }

    public static void setLatestVersion(String version) {
        latestVersion = version;
    }

    public static synchronized List<Integer> scores() {
        return new ArrayList<>(scores);
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(AppRoutes::nps);
        routes.add(AppRoutes::updateCheck);
        routes.add(AppRoutes::noteReport);
        return routes;
    }

    /** /appapi/log?action=nps&score=N: takes a whole score from 0 to 10, refuses anything else. */
    private static StubServer.Response nps(StubServer.Request r) {
        if (!HOST.equals(r.host) || !"/appapi/log".equals(r.path) || !"nps".equals(r.param("action"))) {
            return null;
        }
        int score;
        try {
            score = Integer.parseInt(r.param("score"));
        } catch (NumberFormatException e) {
            score = -1;
        }
        if (score < 0 || score > 10) {
            return new StubServer.Response(400, "application/json", "{\"code\":1}".getBytes());
        }
        synchronized (AppRoutes.class) {
            scores.add(score);
        }
        return StubServer.Response.json("{\"code\":0,\"score\":" + score + "}");
    }

    /** /appapi/download?method=check: the latest release, with a download link for the caller's vendor. */
    private static StubServer.Response updateCheck(StubServer.Request r) {
        if (!HOST.equals(r.host) || !"/appapi/download".equals(r.path) || !"check".equals(r.param("method"))) {
            return null;
        }
        String vendor = r.param("vendor") == null ? "" : r.param("vendor");
        String version = latestVersion;
        return StubServer.Response.json("{\"version\":\"" + version + "\",\"downloadUrl\":\"http://" + HOST
                + "/appapi/download?method=get&edition=" + r.param("edition") + "&vendor=" + vendor
                + "&version=" + version + "\",\"changeLog\":\"Version " + version + "\"}");
    }

    /**
     * note.youdao.com /yws/mapi/ilogrpt?method=third-party&category=C: takes a report whose form names the same
     * category and, for the install category, the action and where it came from; answers what it recorded.
     */
    private static StubServer.Response noteReport(StubServer.Request r) {
        if (!"note.youdao.com".equals(r.host) || !"/yws/mapi/ilogrpt".equals(r.path)
                || !"third-party".equals(r.query.get("method"))) {
            return null;
        }
        String category = r.query.get("category");
        boolean install = "DictBundledNote-Android".equals(category);
        if (category == null || !category.equals(r.param("category"))
                || install && (r.param("action") == null || r.param("from") == null)) {
            return new StubServer.Response(400, "application/json", "{\"code\":1}".getBytes());
        }
        return StubServer.Response.json("{\"code\":0,\"category\":\"" + category + "\""
                + (install ? ",\"action\":\"" + r.param("action") + "\"" : "") + "}");
    }
}
