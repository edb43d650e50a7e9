/*
 * Stand-in server routes for the account service: the account server (rp, login, poll, co/cq),
 * the WeChat token exchange, the profile service, the app's user-info call and the avatar pictures that these
 * two hand out (a plain picture each). Accounts, sessions
 * and persist cookies live in memory; a NetEase account is checked by its password, which arrives
 * RSA-encrypted with the key that /rp handed out.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

public final class AccountRoutes {
    public static final String ACCOUNT_HOST = "account.dictapp.example";
    public static final String WEIXIN_HOST = "api.weixin.qq.com";
    public static final String PROFILE_HOST = "dict.youdao.com";
    public static final String USER_INFO_HOST = "www.translator.example";

    /** A signed-in user. */
    public static final class User {
        public final String userName;
        public final String userId;
        public final String from;
        public String nickname;

        User(String userName, String userId, String from) {
            this.userName = userName;
            this.userId = userId;
            this.from = from;
            this.nickname = userName.contains("@") ? userName.substring(0, userName.indexOf('@')) : userName;
        }
    }

    /** NetEase accounts: name to MD5 hex of the password. */
    private static final Map<String, String> accounts = new ConcurrentHashMap<>();
    /** pci to the key pair of its /rp, and pc to pci. */
    private static final Map<String, KeyPair> keys = new ConcurrentHashMap<>();
    private static final Map<String, String> pcs = new ConcurrentHashMap<>();
    /** Persist cookies and session cookies to their user. */
    private static final Map<String, User> persist = new ConcurrentHashMap<>();
    private static final Map<String, User> sessions = new ConcurrentHashMap<>();
    /** WeChat authorisation codes to their user's open id. */
    private static final Map<String, String> wxTokens = new ConcurrentHashMap<>();

    static {
        addAccount("demo@163.com", "demo1234");
    }

    private AccountRoutes() {
    }

    public static void addAccount(String name, String password) {
        accounts.put(name, md5(password));
    }

    public static List<StubServer.Route> routes() {
        return List.of(AccountRoutes::rp, AccountRoutes::login, AccountRoutes::poll, AccountRoutes::cq,
                AccountRoutes::wxAccessToken, AccountRoutes::profile, AccountRoutes::userInfo, AccountRoutes::avatar);
    }

    /** www.translator.example /avatar/N.png: the avatar of the user that N names, a plain picture of its own colour. */
    private static StubServer.Response avatar(StubServer.Request r) throws java.io.IOException {
        if (!USER_INFO_HOST.equals(r.host) || !r.path.matches("/avatar/-?\\d+\\.png")) {
            return null;
        }
        return AdRoutes.png(96, 96, r.path);
    }

    /** /rp: a new login attempt; pc is the hex of an RSA public key, pci names the attempt. */
    private static StubServer.Response rp(StubServer.Request r) throws java.io.IOException {
        if (!ACCOUNT_HOST.equals(r.host) || !"/rp".equals(r.path)) {
            return null;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair pair = generator.generateKeyPair();
            String pci = UUID.randomUUID().toString().replace("-", "");
            String pc = hex(pair.getPublic().getEncoded());
            keys.put(pci, pair);
            pcs.put(pc, pci);
            return StubServer.Response.json("{\"pc\":\"" + pc + "\",\"pci\":\"" + pci + "\"}");
        } catch (NoSuchAlgorithmException e) {
            throw new java.io.IOException(e);
        }
    }

    /** /login: NetEase account (tp=urstoken, lo header), third-party token (tp=tpac) or web login page. */
    private static StubServer.Response login(StubServer.Request r) throws java.io.IOException {
        if (!ACCOUNT_HOST.equals(r.host) || !"/login".equals(r.path)) {
            return null;
        }
        String tp = r.param("tp");
        if ("urstoken".equals(tp)) {
            KeyPair pair = r.param("pci") == null ? null : keys.remove(r.param("pci"));
            String lo = r.header("lo");
            if (pair == null || lo == null) {
                return error(400, "-1");
            }
            Map<String, String> form;
            try {
                Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
                byte[] plain = cipher.doFinal(unhex(lo));
                int start = 0;
                while (start < plain.length && plain[start] == 0) {
                    start++;
                }
                form = StubServer.parseQuery(new String(plain, start, plain.length - start, StandardCharsets.UTF_8));
            } catch (Exception e) {
                return error(400, "-1");
            }
            String name = form.get("username");
            String expected = name == null ? null : accounts.get(name);
            if (expected == null) {
                return error(400, "420");
            }
            if (!expected.equals(form.get("password"))) {
                return error(400, "460");
            }
            return signedIn(new User(name, name, "urstoken"));
        }
        if ("tpac".equals(tp)) {
            String acc = r.param("acc");
            String token = r.param("access_token");
            String openId = r.param("opid");
            if (acc == null || token == null || token.isEmpty()) {
                return error(400, "-1");
            }
            if ("weixin".equals(acc) && !token.equals(wxTokens.get(openId))) {
                return error(400, "-1");
            }
            String id = (openId == null || openId.isEmpty() ? token : openId) + "@" + acc;
            return signedIn(new User(id, id, acc));
        }
        // Third-party web login: the page where the user signs in at the platform.
        String html = "<html><head><title>" + tp + "</title></head><body><a href=\"http://cidian.dictapp.example/"
                + "weibo2cidian-success.html\">" + tp + "</a></body></html>";
        return new StubServer.Response(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    /** /poll with a pc header: the persist cookie of the finished web login. */
    private static StubServer.Response poll(StubServer.Request r) {
        if (!ACCOUNT_HOST.equals(r.host) || !"/poll".equals(r.path)) {
            return null;
        }
        String pci = r.header("pc") == null ? null : pcs.remove(r.header("pc"));
        if (pci == null) {
            return error(400, "-1");
        }
        keys.remove(pci);
        String id = pci + "@" + r.param("tp");
        String pc = UUID.randomUUID().toString();
        persist.put(pc, new User(id, id, r.param("tp")));
        return StubServer.Response.json("{\"DICT-PC\":\"" + pc + "\"}");
    }

    /** /co/cq with a DICT-PC header: a new session for a known persist cookie. */
    private static StubServer.Response cq(StubServer.Request r) {
        if (!ACCOUNT_HOST.equals(r.host) || !"/co/cq".equals(r.path)) {
            return null;
        }
        User user = r.header("DICT-PC") == null ? null : persist.get(r.header("DICT-PC"));
        if (user == null) {
            return StubServer.Response.json("{\"login\":false}");
        }
        String sess = UUID.randomUUID().toString();
        sessions.put(sess, user);
        return StubServer.Response.json("{\"login\":true,\"username\":\"" + user.userName + "\",\"userid\":\""
                + user.userId + "\",\"from\":\"" + user.from + "\"}")
                .header("Set-Cookie", "DICT_SESS=" + sess + "; Path=/; Domain=.dictapp.example")
                .header("Set-Cookie", "DICT_LOGIN=" + loginCookie(user) + "; Path=/; Domain=.dictapp.example");
    }

    /** api.weixin.qq.com /sns/oauth2/access_token: an authorisation code for a token. */
    private static StubServer.Response wxAccessToken(StubServer.Request r) {
        if (!WEIXIN_HOST.equals(r.host) || !"/sns/oauth2/access_token".equals(r.path)) {
            return null;
        }
        String code = r.param("code");
        // Any non-empty code with an appid is accepted, and secret and grant_type are ignored,
        // unlike WeChat, which answers errcode 40029 to a code it did not issue; the reply also
        // lacks WeChat's expires_in and refresh_token.
        if (code == null || code.isEmpty() || r.param("appid") == null) {
            return StubServer.Response.json("{\"errcode\":40029,\"errmsg\":\"invalid code\"}");
        }
        String openId = "wx" + md5(code).substring(0, 12);
        String token = UUID.randomUUID().toString();
        wxTokens.put(openId, token);
        return StubServer.Response.json("{\"access_token\":\"" + token + "\",\"openid\":\"" + openId + "\"}");
    }

    /** dict.youdao.com /profile/batch/get and /profile/nickname/my for the session's user. */
    private static StubServer.Response profile(StubServer.Request r) {
        if (!PROFILE_HOST.equals(r.host) || !r.path.startsWith("/profile/")) {
            return null;
        }
        User user = sessionUser(r);
        if (user == null) {
            return StubServer.Response.json("{\"error\":401}");
        }
        if ("/profile/batch/get".equals(r.path)) {
            if (!user.userId.equals(r.param("userid"))) {
                return StubServer.Response.json("{\"error\":403}");
            }
            return StubServer.Response.json("{\"error\":0,\"values\":{\"option_avatar\":\"http://"
                    + USER_INFO_HOST + "/avatar/" + user.nickname.hashCode() + ".png\"}}");
        }
        if ("/profile/nickname/my".equals(r.path)) {
            return StubServer.Response.json("{\"error\":0,\"nickname\":\"" + user.nickname + "\"}");
        }
        return null;
    }

    /** www.translator.example /user/info: the app's view of the session's user. */
    private static StubServer.Response userInfo(StubServer.Request r) {
        if (!USER_INFO_HOST.equals(r.host) || !"/user/info".equals(r.path)) {
            return null;
        }
        User user = sessionUser(r);
        if (user == null) {
            return new StubServer.Response(401, "application/json", "{\"code\":401}".getBytes(StandardCharsets.UTF_8));
        }
        return StubServer.Response.json("{\"id\":\"" + user.userId + "\",\"nickname\":\"" + user.nickname
                + "\",\"avatar\":\"http://" + USER_INFO_HOST + "/avatar/" + user.nickname.hashCode() + ".png\"}");
    }

    private static StubServer.Response signedIn(User user) {
        String pc = UUID.randomUUID().toString();
        String sess = UUID.randomUUID().toString();
        persist.put(pc, user);
        sessions.put(sess, user);
        return StubServer.Response.json("{\"username\":\"" + user.userName + "\",\"userid\":\"" + user.userId
                + "\",\"DICT-PC\":\"" + pc + "\"}")
                .header("Set-Cookie", "DICT_SESS=" + sess + "; Path=/; Domain=.dictapp.example")
                .header("Set-Cookie", "DICT_LOGIN=" + loginCookie(user) + "; Path=/; Domain=.dictapp.example");
    }

    /** The session's user from the Cookie header's DICT_SESS and DICT_LOGIN. */
    private static User sessionUser(StubServer.Request r) {
        String cookie = r.header("Cookie");
        if (cookie == null) {
            return null;
        }
        String sess = null;
        String login = null;
        for (String part : cookie.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("DICT_SESS")) {
                sess = kv[1].replace("\"", "");
            } else if (kv.length == 2 && kv[0].equals("DICT_LOGIN")) {
                login = kv[1].replace("\"", "");
            }
        }
        User user = sess == null ? null : sessions.get(sess);
        return user != null && loginCookie(user).equals(login) ? user : null;
    }

    private static String loginCookie(User user) {
        return md5("login:" + user.userId);
    }

    private static StubServer.Response error(int status, String tpcode) {
        return new StubServer.Response(status, "application/json; charset=utf-8",
                ("{\"tpcode\":\"" + tpcode + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(String s) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
