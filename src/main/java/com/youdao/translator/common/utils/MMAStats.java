/*
 * Sends ad-monitoring URLs for clicks and impressions. Both public methods route the URL the same
 * way: if its host belongs to one of two ad-monitoring domains, the event goes to the shared
 * `Countly` tracking instance. Otherwise the URL is fetched with a plain GET through
 * `HttpManager`.
 */
package com.youdao.translator.common.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.mma.mobile.tracking.api.Countly;

import com.youdao.translator.common.http.retrofit.HttpManager;

import java.util.regex.Pattern;

public class MMAStats {

    /**
     * Matches a host that is one of these domains or a subdomain of one, e.g. "v.admaster.com.cn"
     * via the second alternative or "miaozhen.com" via the third.
     */
    private static Pattern MMA_PATTERN
            = Pattern.compile("(^admaster\\..+)|(.+\\.admaster\\..+)" +
            "|(^miaozhen\\..+)|(.+\\.miaozhen\\..+)");

    /**
     * 处理point点击监控上报
     * @param monitorClickUrl
     */
    public static void doClickEvents(String monitorClickUrl) {
        // An empty or null URL is silently ignored, so callers need not check first.
        if (!TextUtils.isEmpty(monitorClickUrl)) {
            if(isMMAUrl(monitorClickUrl)) {
                Countly.sharedInstance().onClick(monitorClickUrl);
            } else {
                // Hosts outside the pattern still get their click counted, by requesting the URL
                // directly.
                HttpManager.getInstance().get(null, monitorClickUrl);
            }
        }
    }

    /**
     * 处理point曝光监控上报
     * @param monitorUrl 曝光监控url
     */
    public static void doExposeEvents(@NonNull String monitorUrl){
        if (!TextUtils.isEmpty(monitorUrl)) {
            if(isMMAUrl(monitorUrl)) {
                Countly.sharedInstance().onExpose(monitorUrl);
            } else {
                HttpManager.getInstance().get(null, monitorUrl);
            }
        }
    }

    /**
     * Only the host is tested, so a domain name that appears solely in the path or query does not
     * count as a match.
     */
    private static boolean isMMAUrl(@NonNull String url) {
        String host = Uri.parse(url).getHost();
        return MMA_PATTERN.matcher(host).find();
    }

}
