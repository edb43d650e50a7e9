/*
 * Keeps cookies in memory under per-host URI keys and mirrors each key's list to the
 * "cookie_store" SharedPreferences file as Gson JSON, reloading it when the single instance is
 * built. add() and remove() normalize the key to http plus host and rewrite that key's preference
 * entry through save(). get() collects cookies by exact key and by domain match and drops expired
 * ones. For matching hosts it appends the session and login cookies, which are never stored but
 * rebuilt by addDictCookie() from the account's login state. Every CookieStore method is
 * synchronized on the instance.
 */
package com.youdao.translator.common.ydk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.youdao.TranslatorApplication;
import com.youdao.translator.common.constant.Config;
import com.youdao.translator.common.utils.YLog;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TranslatorCookieStore implements CookieStore {
    private static volatile TranslatorCookieStore mInstance=null;
    private final String COOKIE_STORE="cookie_store";
    /**
     * Keys are the normalized URIs from cookiesUri(); a null key is possible when add() receives a
     * null URI.
     */
    private final Map<URI, List<HttpCookie>> map = new HashMap<>();
    Gson mGson = new Gson();
    private SharedPreferences mSharedPreferences;

    private final String YOUDAO_DOMAIN=".translator.example";

    /**
     * Two shared objects whose values are overwritten on each addDictCookie() call, so a list
     * returned earlier sees the newer values.
     */
    private final HttpCookie mDictSession;
    private final HttpCookie mDictLogin;

    private TranslatorCookieStore(Context context) {
        mSharedPreferences=context.getSharedPreferences(COOKIE_STORE,Context.MODE_PRIVATE);
        // Each preference key is the Gson JSON of a URI and each value the JSON list of its
        // cookies; an entry that fails to parse is logged and skipped, leaving the rest loaded.
        Map<String,String> mapCookie= (Map<String, String>) mSharedPreferences.getAll();
        if(mapCookie!=null){
            for(Map.Entry<String,String> item:mapCookie.entrySet()) {
                try {
                    URI uri = mGson.fromJson(item.getKey(), URI.class);
                    List<HttpCookie> cookies = mGson.fromJson(item.getValue(), new TypeToken<List<HttpCookie>>() {
                    }.getType());
                    map.put(uri, cookies);
                } catch (Exception e) {
                    YLog.exception(e, "error occurs while reading cookie from xml", 30);
                }
            }
        }
        // Name, domain, path and version are fixed here; only the value changes later.
        mDictSession = new HttpCookie("DICT_SESS", null);
        mDictLogin = new HttpCookie("DICT_LOGIN", null);
        mDictLogin.setDomain(YOUDAO_DOMAIN);
        mDictSession.setDomain(YOUDAO_DOMAIN);
        mDictLogin.setVersion(0);
        mDictSession.setVersion(0);
        // Sent on every path; said outright, as cookie handlers that don't read a missing path as "/" need.
        mDictLogin.setPath("/");
        mDictSession.setPath("/");
    }

    /**
     * Double-checked locking on a volatile field builds one instance; the context of the first
     * call is used for its preferences and later contexts are ignored.
     */
    public static TranslatorCookieStore getInstance(Context context){
        if(mInstance==null) {
            synchronized (TranslatorCookieStore.class){
                if(mInstance==null) {
                    mInstance = new TranslatorCookieStore(context);
                }
            }
        }
        return mInstance;
    }

    private  void save(URI uri){
        if(uri!=null){
            List<HttpCookie> list= map.get(uri);
            // An empty or missing list removes the key's preference entry instead of writing an
            // empty list.
            if(list!=null && list.size()!=0){
                SharedPreferences.Editor editor=mSharedPreferences.edit().putString(mGson.toJson(uri).toString(), mGson.toJson(list).toString());
                submit(editor);
            }else {
                delete(uri);
            }
        }

    }

    private void delete(URI uri){
        if(uri!=null){
            SharedPreferences.Editor editor=mSharedPreferences.edit().remove(mGson.toJson(uri).toString());
            submit(editor);
         }
    }

    private void submit(SharedPreferences.Editor editor) {
        // apply() writes to disk asynchronously, so a change may not be on disk yet when add() or
        // remove() returns.
        editor.apply();
    }

    private boolean isDictCookie(HttpCookie cookie) {
        return TextUtils.equals(cookie.getName(), "DICT_SESS")
                || TextUtils.equals(cookie.getName(), "DICT_LOGIN");
    }


    @Override
    public synchronized void add(URI uri, HttpCookie httpCookie) {
        // BEGIN android-changed [1] null check
        if (httpCookie == null) {
            throw new NullPointerException("cookie == null");
        }
        // Session and login cookies from responses are dropped silently; get() supplies them from
        // the login state instead.
        if (isDictCookie(httpCookie)){
            return;
        }
        // Any URI on a host maps to one key, so cookies from all paths and schemes of that host
        // share a list.
        URI index = cookiesUri(uri);
        List<HttpCookie> cookies = map.get(index);
        if (cookies == null) {
            cookies = new ArrayList<>();
            map.put(index, cookies);
        } else {
            // Remove an existing cookie, if any, to ensure that the new cookie replaces the existing one.
            cookies.remove(httpCookie);
        }
        // The removal above uses HttpCookie.equals, which compares name, domain and path, so a
        // cookie is replaced only when all three match.
        cookies.add(httpCookie);
        save(index);

    }

    /**
     * 得到只包含 scheme 和 host 的 URI，作为 cookie 存储的 key
     * @param uri
     * @return
     */
    private URI cookiesUri(URI uri) {
        if (uri == null) return null;
        try {
            return new URI("http", uri.getHost(), null, null); // normalize
        } catch (URISyntaxException e) {
            return uri;
        }
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        // BEGIN android-changed [1] null check
        if (uri == null) {
            throw new NullPointerException("uri == null");
        }
        // END android-changed [1]

        boolean hasCleaned = false;
        List<HttpCookie> result = new ArrayList<>();

        // get cookies associated with given URI
        List<HttpCookie> cookiesForUri =  map.get(uri);
        // The exact lookup uses the URI as passed, while stored keys are normalized, so for a URI
        // with a path or another scheme the cookies arrive only through the domain pass below.
        if (cookiesForUri != null) {
            Iterator<HttpCookie> i = cookiesForUri.iterator();
            while (i.hasNext()) {
                HttpCookie cookie = i.next();
                if (cookie.hasExpired()||isDictCookie(cookie)) {
                    i.remove(); // remove expired cookies
                    hasCleaned = true;
                } else {
                    result.add(cookie);
                }
            }
        }

        // get all cookies that domain matches the URI
        for (Map.Entry<URI, List<HttpCookie>> entry : map.entrySet()) {
            if (uri.equals(entry.getKey())) {
                continue;//已经被处理
            }
            List<HttpCookie> entryCookies = entry.getValue();
            Iterator<HttpCookie> iterator = entryCookies.iterator();
            while (iterator.hasNext()) {
                HttpCookie cookie = iterator.next();
                // HttpCookie.domainMatches() returns false for a null domain, so a cookie without
                // a Domain attribute is returned only by the exact lookup.
                if (HttpCookie.domainMatches(cookie.getDomain(), uri.getHost())) {
                    if (cookie.hasExpired()||isDictCookie(cookie)) {
                        iterator.remove(); // remove expired cookies
                        hasCleaned = true;
                    } else if (!result.contains(cookie)) {
                        result.add(cookie);
                    }
                }
            }
        }

       // Login cookies are added for hosts in the fixed domain, or for any host while
       // Config.ON_TEST_MODEl is set.
       if (HttpCookie.domainMatches(YOUDAO_DOMAIN, uri.getHost())||Config.ON_TEST_MODEl){
           addDictCookie(result);
       }
        // Only the entry under the passed URI is rewritten in preferences when anything was
        // dropped.
        if(hasCleaned){
            save(uri);
        }
        // Callers get a read-only list; the HttpCookie objects in it are still the shared ones.
        return Collections.unmodifiableList(result);
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        for (List<HttpCookie> cookies : map.values()) {
            Iterator<HttpCookie> i = cookies.iterator();
            while (i.hasNext()) {
                HttpCookie cookie = i.next();
                // Login cookies are never stored, so unlike get() this loop filters only expiry,
                // and nothing is written to preferences.
                if (cookie.hasExpired()) {
                    i.remove(); // remove expired cookies
                } else if (!result.contains(cookie)) {
                    result.add(cookie);
                }
            }
        }
        // Appended without a duplicate check, whatever the host.
        addDictCookie(result);
        return Collections.unmodifiableList(result);
    }

    private void addDictCookie(List<HttpCookie> list ) {
        //使用异常抓取解决空指针
        try {
            // The two cookies are added only while logged in, with values read fresh on each call;
            // a NullPointerException from the account objects is logged and leaves the list
            // without them.
            if (YDLoginManager.getInstance(TranslatorApplication.getInstance()).isLogin()) {
                mDictLogin.setValue(YDUserManager.getInstance(TranslatorApplication.getInstance()).getLoginCookie());
                mDictSession.setValue(YDUserManager.getInstance(TranslatorApplication.getInstance()).getSessionCookie());
                list.add( mDictLogin);
                list.add(mDictSession);
            }
        }catch (NullPointerException e){
            YLog.exception(e, "TranslatorCookieStore addDictCookie exception", 30);
        }
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> result = new ArrayList<URI>(map.keySet());
        // The null key that add() can create is left out of the result.
        result.remove(null);
        return Collections.unmodifiableList(result);
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            throw new NullPointerException("cookie == null");
        }
        uri=cookiesUri(uri);
        List<HttpCookie> cookies = map.get(uri);
        // False when the host has no list or the cookie is not in it; save() then deletes the
        // preference entry if the list is empty.
        boolean result=cookies != null && cookies.remove(cookie);
        save(uri);
        return result;
    }

    @Override
    public synchronized boolean removeAll() {
        // Only the in-memory map is emptied; the preference entries stay on disk and are reloaded
        // in a later process. Returns true when the map held any key.
        boolean result = !map.isEmpty();
        map.clear();
        return result;
    }


}
