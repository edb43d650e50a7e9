/*
 * Stand-in server routes for the push service's HTTP parts: the push server's address lookup (lookup.example, which
 * starts the push server stand-in, PushServer, and gives its address), the device registration (pushreg.example)
 * and the account-binding signature (www.translator.example/push/signature).
 */
package stubs.server;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public final class PushRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();

    private PushRoutes() {
    }

    public static List<StubServer.Route> routes() {
        List<StubServer.Route> routes = new ArrayList<>();
        routes.add(PushRoutes::publicIps);
        routes.add(PushRoutes::register);
        routes.add(PushRoutes::signature);
        return routes;
    }

    /** lookup.example/dns/publicIps?domain=D: the addresses of the push server for D. */
    private static StubServer.Response publicIps(StubServer.Request r) throws IOException {
        if (!"lookup.example".equals(r.host) || !"/dns/publicIps".equals(r.path)) {
            return null;
        }
        if (r.param("domain") == null || r.param("domain").isEmpty()) {
            return new StubServer.Response(400, "text/plain", "domain missing".getBytes(StandardCharsets.UTF_8));
        }
        PushServer.start();
        return StubServer.Response.json("{\"publicIps\":[\"" + InetAddress.getLoopbackAddress().getHostAddress() + "\"]}");
    }

    /** pushreg.example/register?imei=&keyfrom=&push=on|off: registers the device; mask 1 when push is on. */
    private static StubServer.Response register(StubServer.Request r) {
        if (!"pushreg.example".equals(r.host) || !"/register".equals(r.path)) {
            return null;
        }
        String imei = r.param("imei");
        boolean ok = imei != null && !imei.isEmpty() && r.param("keyfrom") != null;
        int mask = "on".equals(r.param("push")) ? 1 : 0;
        return StubServer.Response.json("{\"success\":" + ok + ",\"mask\":" + mask + "}");
    }

    /** www.translator.example/push/signature?<common info>: a signature for binding, valid one hour. */
    private static StubServer.Response signature(StubServer.Request r) throws IOException {
        if (!"www.translator.example".equals(r.host) || !"/push/signature".equals(r.path)) {
            return null;
        }
        String imei = r.param("imei");
        if (imei == null || imei.isEmpty()) {
            return StubServer.Response.json("{\"success\":false,\"errorCode\":400,\"msg\":\"imei missing\"}");
        }
        String nonce = Long.toHexString(RANDOM.nextLong());
        long expire = System.currentTimeMillis() + 3600 * 1000L;
        return StubServer.Response.json("{\"success\":true,\"nonce\":\"" + nonce + "\",\"expire_time\":" + expire
                + ",\"signature\":\"" + sha1(imei + ":" + nonce + ":" + expire) + "\"}");
    }

    private static String sha1(String text) throws IOException {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
