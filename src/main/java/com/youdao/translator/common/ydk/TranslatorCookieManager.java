/*
 * Connects java.net cookie handling, backed by the persisted TranslatorCookieStore, to OkHttp
 * requests and to the Android WebView cookie jar. init() must run once before getInstance()
 * returns anything other than null; the constructor also installs the instance as the process-wide
 * default CookieManager. The put() overloads wrap a raw Set-Cookie value in a one-entry header map
 * and hand it to CookieManager.put(), which parses it and stores it through the store's add().
 * getCookieHeader() and getCookieMapHeader() read the store and build a Cookie header value, and
 * resetCookie() copies the store plus the login cookies into the WebView.
 */
package com.youdao.translator.common.ydk;

import android.content.Context;
import android.os.Build;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslatorCookieManager extends CookieManager {

    private static TranslatorCookieManager mInstance=null;

    private final boolean mDebug = false;

    private final String TAG=TranslatorCookieManager.class.getSimpleName();

    public static TranslatorCookieManager getInstance(){
                return mInstance;
    }
    public static synchronized void init(Context context) {
        if(mInstance == null) {
            mInstance = new TranslatorCookieManager(TranslatorCookieStore.getInstance(context));
        }
    }

    private TranslatorCookieManager(CookieStore store) {
        // ACCEPT_ORIGINAL_SERVER keeps only cookies whose domain matches the responding host.
        super(store, CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        CookieManager.setDefault(this);
    }

    /*okhttp cookie拦截器工作原理：
    1、请求前，利用getCookieHeader生成cookies并添加到请求中。
    2、请求后put方法更新当前cookies。
     */

    /**
     * 添加cookies(其实也是put cookiemap，但这里是针对单独的某一个cookie)。主要用于在login之后添加login cookie等。
     * @param url    请求地址
     * @param rawCookies    cookie
     */
    public void put(String url,String rawCookies){
        URI uri;
        try {
            // A malformed URL is only logged and nothing is stored.
            uri = new URI(url);
            put(uri,rawCookies);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     *添加cookies(同上)
     * @param rawCookies 如："name=value; path=/; domain=dict.translator.example"
     */
    public void put(URI uri, String rawCookies){
        Map<String, List<String>> responseHeader = new HashMap<>();
        List<String> cookie = new ArrayList<>(1);
        cookie.add(rawCookies);
        // CookieManager.put() matches the header name case-insensitively, so "Set-cookie" is
        // parsed like Set-Cookie.
        responseHeader.put("Set-cookie",cookie);
        try {
            put(uri, responseHeader);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e){//关于NullPointerException:详见CookieStore类中注释[1]
            e.printStackTrace();
        }
    }

    /**
     * 获取cookie
     * @param url 请求地址
     * @return cookies
     */
    public String getCookieHeader(String url){
        String cookieHeader = "";
        URI uri;
        try {
            uri = new URI(url);
            // A malformed URL yields the empty string.
            cookieHeader = getCookieHeader(uri);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return cookieHeader;
    }

    /**
     * 获取cookie
     * @param uri 请求地址
     * @return cookies
     */
    public String getCookieHeader(URI uri){
        // Reads the store directly, so the path, port and secure checks of CookieManager.get() are
        // not applied; the store's get() still adds the login cookies for matching hosts. Each
        // cookie's toString() is followed by ";", so cookies a=1 and b=2 give "a=1;b=2;", and no
        // cookies give "".
        List<HttpCookie> cookies= getCookieStore().get(uri);
        StringBuilder builder=new StringBuilder();
        if(cookies!=null) {
            for (HttpCookie cookie : cookies) {
                builder.append(cookie.toString());
                builder.append(";");
            }
        }
        return builder.toString();
    }

    /**
     * 将 CookieStore 中的 cookie 及登录 cookie 同步到 webview 的 CookieManager
     * @param webView
     */
    public void resetCookie(WebView webView) {
        Context context = webView.getContext();
        // createInstance() must precede CookieSyncManager.getInstance() below, which syncs on
        // releases before Lollipop.
        CookieSyncManager.createInstance(context);
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // getURIs() returns a copy, so the store's get(), which may drop expired cookies, does not
        // disturb this loop.
        List<URI> uris = getCookieStore().getURIs();
        for (URI uri : uris) {
            List<HttpCookie> cookies = getCookieStore().get(uri);
            for (HttpCookie cookie : cookies) {
                cookieManager.setCookie(uri.toString(), buildCookieForWebview(cookie));
            }
        }
        String httpHost="http://www.translator.example";

        // When logged out the four login cookies are written with empty values, replacing values
        // set during an earlier login; when logged in they carry the account's session, login,
        // name and id.
        String DICT_SESS_Cookie = String.format("%s=%s;Domain=%s", "DICT_SESS","",".translator.example");
        String DICT_LOGIN_Cookie = String.format("%s=%s;Domain=%s", "DICT_LOGIN","",".translator.example");
        String username_Cookie = String.format("%s=%s;Domain=%s", "username","",".translator.example");
        String userid_Cookie = String.format("%s=%s;Domain=%s", "userid","",".translator.example");
        if(YDLoginManager.getInstance(context).isLogin()){
             DICT_SESS_Cookie = String.format("%s=%s;Domain=%s", "DICT_SESS",
                    YDUserManager.getInstance(context).getSessionCookie(),".translator.example");
             DICT_LOGIN_Cookie = String.format("%s=%s;Domain=%s", "DICT_LOGIN",
                    YDUserManager.getInstance(context).getLoginCookie(),".translator.example");
             username_Cookie = String.format("%s=%s;Domain=%s", "username",
                    YDUserManager.getInstance(context).getUserName(),".translator.example");
             userid_Cookie = String.format("%s=%s;Domain=%s", "userid",
                    YDUserManager.getInstance(context).getUserId(),".translator.example");
        }
        cookieManager.setCookie(httpHost,DICT_SESS_Cookie);
        cookieManager.setCookie(httpHost,DICT_LOGIN_Cookie);
        cookieManager.setCookie(httpHost,username_Cookie);
        cookieManager.setCookie(httpHost,userid_Cookie);
        // flush() persists WebView cookies from Lollipop on; older releases need
        // CookieSyncManager.sync().
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.getInstance().sync();
        }
    }

    private String buildCookieForWebview(HttpCookie cookie) {
        String result;
        // Version 0 cookies are written as name=value followed by Path, Domain and Port
        // attributes, each skipped when null; for name a, value 1, path / and no domain or port
        // the result is "a=1;Path=/;". Other versions use HttpCookie.toString().
        if (cookie.getVersion() == 0) {
            StringBuilder cookieString = new StringBuilder();
            buildCookieAttribute(cookieString, cookie.getName(), cookie.getValue());
            buildCookieAttribute(cookieString, "Path", cookie.getPath());
            buildCookieAttribute(cookieString, "Domain", cookie.getDomain());
            buildCookieAttribute(cookieString, "Port", cookie.getPortlist());
            result = cookieString.toString();
        }else {
          result = cookie.toString();
        }
        return result;
    }

    private void buildCookieAttribute(StringBuilder sb, String name, String value) {
        if (value != null) {
            sb.append(name);
            sb.append("=");
            sb.append(value);
            sb.append(";");
        }
    }

    public static Map<String,String> getCookieMapHeader(URI uri){
        Map<String, String> cookieHeader = new HashMap<>();
        if(uri!=null){
            // Depends on init() having run, since getInstance() is null before it.
            cookieHeader.put("Cookie", getInstance().getCookieHeader(uri));
        }
        return cookieHeader;
    }

    public static Map<String,String> getCookieMapHeader(String url){
        URI uri = null;
        try {
            // A malformed URL leaves uri null, which yields an empty map rather than one with an
            // empty Cookie value.
            uri = new URI(url);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return getCookieMapHeader(uri);
    }
}
