/*
 * Shows a full-screen splash ad from a locally cached ad list and refreshes that list in the
 * background for a later launch. When inflated from XML it binds its child views and at once picks
 * the first cached ad whose time window holds the current time. It shows that ad only if the ad's
 * image URL matches the stored downloaded one and a cached image path exists. Half a second later
 * it requests a fresh list, caches it and downloads the image of the earliest-starting ad. State
 * passes between launches through preference keys, including impression records that build up in
 * ad_launch_fb until a Volley POST succeeds.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.annotation.Injector;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.constant.HttpConsts;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.http.retrofit.HttpManager;
import com.youdao.translator.common.utils.MMAStats;
import com.youdao.translator.common.utils.NetworkUtils;
import com.youdao.translator.common.utils.PreferenceUtils;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YDFileUtils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.ad.SplashAdFb;
import com.youdao.translator.data.ad.SplashAdItem;
import com.youdao.translator.data.ad.SplashAdReq;
import com.youdao.translator.listeners.SubscriberOnNextListener;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.youdao.yjson.YJson;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Callers must set an OnADClickListener before the user can tap, since onClick calls it without a
 * null check; getSplashTime is meaningful only after onFinishInflate has run showAdIfNeed.
 */
public class YDSplashAdView extends RelativeLayout implements View.OnClickListener {

    @ViewId(value = R.id.im_ad_launch)
    private ImageView adLaunchView;

    @ViewId(value = R.id.im_back)
    private ImageView backView;

    @ViewId(value = R.id.tv_skip)
    private TextView skipView;

    /**
     * Becomes true once showAd finds the ad's image already downloaded; together with introCount
     * it selects the splash duration.
     */
    private boolean hasAd = false;

    /**
     * Number of consecutive launches on which the same ad id was shown; 0 until calculateCount
     * runs.
     */
    private long introCount = 0;

    private OnADClickListener clickListener;

    public interface OnADClickListener {
        void onSplashClick();

        void onShareClick(SplashAdItem item);

        void onSkipClick();
    }

    public YDSplashAdView(Context context) {
        super(context);
        initView(context);
    }

    public YDSplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public YDSplashAdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.view_spalsh_ad, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Must run before setListeners and the ad code, because they dereference the injected view
        // fields. onFinishInflate runs only when this view comes from an XML layout, so a view
        // built in code never loads an ad.
        Injector.inject(this, this);

        setListeners();

        // The network fetch is delayed and runs after showAdIfNeed below, so this launch shows
        // what an earlier launch cached; the response only affects the next launch.
        adLaunchView.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchLaunchAD();
            }
        }, 500);

        showAdIfNeed();
    }

    private void setListeners() {
        adLaunchView.setOnClickListener(this);
        backView.setOnClickListener(this);
        skipView.setOnClickListener(this);
    }

    public void setAdClickListener(OnADClickListener listener) {
        clickListener = listener;
    }

    /**
     * Set by showAd to the in-window ad even when its image is not displayed, so click tracking
     * can fire for an ad whose image never appeared.
     */
    private SplashAdItem currentItem;

    public SplashAdItem getCurrentItem() {
        return currentItem;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_ad_launch:
                if (currentItem != null) {
                    MMAStats.doClickEvents(currentItem.getMonitorClickUrl());
                }

                Stats.doEventStatistics(Stats.StatsType.action, "start_advertisement_click");
                clickListener.onSplashClick();
                break;
            case R.id.tv_skip:
                Stats.doEventStatistics(Stats.StatsType.click, "StartupSkipBtn");
                Stats.doEventStatistics(Stats.StatsType.action, "splashad_ad_skip");
                clickListener.onSkipClick();
                break;
        }
    }

    /**
     * Example: with last id "a7" and stored count 2, adId "a7" gives 3; any other id, or null,
     * resets it to 1. Both the count and the id are saved for the next launch.
     */
    private void calculateCount(String adId) {
        // 计算同一广告连续展示的次数
        String sp_adid = PreferenceUtils.getString("last_splash_ad_id", "");
        if (adId != null && sp_adid.equals(adId)) {
            // 投放次数我们是按照广告ID来计算的
            introCount = PreferenceUtils.getLong("app_intro_count", 0);
            introCount += 1;
        }
        else {
            introCount = 1;
        }
        PreferenceUtils.putLong("app_intro_count", introCount);
        PreferenceUtils.putString("last_splash_ad_id", adId);
    }

    /**
     * Example: the third consecutive show of the same ad with hasAd true gives 2500 ms; the
     * fourth, or any launch where no ad qualified, gives 600 ms.
     */
    public long getSplashTime() {

        // 同一广告前3次展示时，等待时间为2500ms
        if (introCount <= 3 && hasAd) {
            return 2500;
        }
        else {
            return 600;
        }
    }

    private void showAd(final SplashAdItem item, String memberId) {

        // The show event is counted before the image checks, so it fires even when no image ends
        // up displayed.
        Stats.doEventStatistics(Stats.StatsType.show, "splashad_ad_show");

        currentItem = item;

        // 下载过图片
        String downloadImageUrl = PreferenceUtils.getString("splash_ad_stored_image_url", null);
        // Only an ad whose image URL equals the stored downloaded URL is shown; otherwise hasAd
        // stays false and nothing else happens.
        if (!TextUtils.isEmpty(downloadImageUrl) && downloadImageUrl.equals(currentItem.getMimeSrc())) {
            hasAd = true;
            // 计算投放次数
            calculateCount(currentItem.getAdvId());

            // 异步读取广告图片
            String adImagePath = PreferenceUtils.getString("last_cached_splash_ad_path", null);
            if (!TextUtils.isEmpty(adImagePath)) {
                Stats.doEventStatistics(Stats.StatsType.click, "StartupView");

                // 记录Feedback
                SplashAdFb adFb = new SplashAdFb();
                // Each impression becomes one feedback record tagged with the preAd strategy and
                // the current time.
                adFb.setEntity(item.getEntity());
                adFb.setAdvType(item.getAdvType());
                adFb.setMemberid(memberId);
                adFb.setStrategy("preAd");
                adFb.setImprTime(new long[]{System.currentTimeMillis()});
                // Records are appended as comma-joined text so fbLaunchAD can wrap them in
                // brackets as a JSON array; they build up across launches until a post succeeds.
                String fbJson = PreferenceUtils.getString("ad_launch_fb", null);
                if (fbJson == null) {
                    PreferenceUtils.putString("ad_launch_fb", adFb.toString());
                }
                else {
                    PreferenceUtils.putString("ad_launch_fb", fbJson + "," + adFb.toString());
                }

                final String finalAdImagePath = adImagePath;
                // The PNG is decoded off the main thread and set on the main thread in
                // onPostExecute; the view stays empty until then.
                new AsyncTask<Void, Void, Bitmap>() {

                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        return YDFileUtils.getPngBitmap(finalAdImagePath);
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        super.onPostExecute(bitmap);
                        // 显示广告图片
                        adLaunchView.setImageBitmap(bitmap);
                        adLaunchView.setOnClickListener(YDSplashAdView.this);
                    }
                }.execute();

                // 有广告时才能跳过
                skipView.setVisibility(View.VISIBLE);
                // The skip button becomes visible only on this path, when an ad image is being
                // loaded.
                skipView.setOnClickListener(this);

                fbLaunchAD();

                // 上报曝光
                MMAStats.doExposeEvents(currentItem.getMonitorUrl());
            }
        }
    }

    /**
     * Only the first SplashAdReq in the cached list is considered, and its ads are tried in list
     * order.
     */
    private void showAdIfNeed() {
        String adString = PreferenceUtils.getString("ad_launch_cache", null);

        YLog.d("adString : " + adString);

        if (!TextUtils.isEmpty(adString)) {
            List<SplashAdReq> adList = YJson.getList(adString, SplashAdReq[].class);

            long now = Utils.getNowTimestamp();
            if (adList != null && adList.size() > 0 && adList.get(0).getAds() != null && adList.get(0).getAds().size() != 0) {
                // Example: with now 500 and windows 100–400 and 450–900, the second ad is shown;
                // both bounds are inclusive and the loop stops at the first match.
                for (SplashAdItem item : adList.get(0).getAds()) {
                    // 取在投放时间段内的广告
                    if (Long.valueOf(item.getStartTime()) <= now && Long.valueOf(item.getEndTime()) >= now) {
                        // 展示
                        showAd(item, adList.get(0).getMemberId());
                        break;
                    }
                }
            }
        }
    }

    /**
     * 启动广告的请求
     */
    private void fetchLaunchAD() {
        if (NetworkUtils.isNetworkAvailable(getContext())) {

            // 按分辨率获取启动页广告
            String requestUrl = String.format(HttpConsts.GET_LAUNCH_AD_URL(),
                    Env.agent().keyFrom(),
                    Env.agent().imei(),
                    Env.agent().screenWidth(),
                    Env.agent().screenHeight());

            HttpManager.getInstance().fetchLaunchAD(new SubscriberOnNextListener<String>() {
                @Override
                public void onNext(String adString) {
                    YLog.d("LaunchAD : " + adString);
                    // An empty response clears the cache, so the next launch shows no ad.
                    if (TextUtils.isEmpty(adString)) {
                        PreferenceUtils.remove("ad_launch_cache");
                        return;
                    }

                    List<SplashAdReq> adList = YJson.getList(adString, SplashAdReq[].class);
                    if (adList != null && adList.size() > 0) {

                        // A parsed, non-empty list replaces the cache even when it has no ads; a
                        // null or empty parse result leaves the old cache in place.
                        PreferenceUtils.putString("ad_launch_cache", adString);

                        if (adList.get(0).getAds() == null || adList.get(0).getAds().size() == 0) {
                            return;
                        }

                        if (adList.get(0).getAds().size() > 0) {

                            // 找出startTime最早的一个广告
                            SplashAdItem item = null;
                            // Picks the smallest start time, and ties keep the earlier item.
                            // Example: starts 300, 100, 200 pick 300, then 100, then keep 100.
                            // This may differ from the ad that showAdIfNeed shows.
                            for (SplashAdItem adItem : adList.get(0).getAds()) {
                                 if (item != null && Long.valueOf(adItem.getStartTime()) >= Long.valueOf(item.getStartTime())) {
                                     continue;
                                 }

                                item = adItem;
                            }

                            if (item != null) {
                                String sp_mime_url = PreferenceUtils.getString("splash_ad_stored_image_url", "");
                                // The image is downloaded only when its URL differs from the
                                // stored one, so an unchanged image is not fetched again.
                                if (!sp_mime_url.equals(item.getMimeSrc())) {
                                    YDFileUtils.downloadAdPic(item.getMimeSrc());
                                }
                            }
                        }
                    }
                }
            }, requestUrl);
        }

    }

    /**
     * Posts a JSON array body and hands back the raw response text without parsing it as JSON.
     */
    public class LocalJsonArrayRequest extends JsonRequest<String> {

        public LocalJsonArrayRequest(int method, String url, JSONArray jsonRequest, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener,
                    errorListener);
        }

        @Override
        protected Response<String> parseNetworkResponse(NetworkResponse response) {
            String jsonString =
                    null;
            try {
                // Decodes the bytes with the charset named in the response headers, falling back
                // to the request's protocol charset; an unknown charset yields a ParseError.
                jsonString = new String(response.data,
                        HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));
                return Response.success(new String(jsonString), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(e));
            }
        }
    }

    /**
     * ADFb单独上报
     */
    public void fbLaunchAD() {
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            return;
        }

        String fbJson = PreferenceUtils.getString("ad_launch_fb", null);
        // Wraps the comma-joined records in brackets to form one JSON array; if they do not form
        // valid JSON, the catch below logs it and nothing is sent.
        String fullJson = "[" + fbJson +"]";

        String requestUrl = HttpConsts.AD_LOG_URL + Env.agent().keyFrom() + "&uid=" + Env.agent().imei() + Env.agent().getCommonInfo();
        RequestQueue mQueue = Volley.newRequestQueue(getContext());

        try {
            JSONArray arr = new JSONArray(fullJson);
            LocalJsonArrayRequest jsonArrayRequest = new LocalJsonArrayRequest(Request.Method.POST, requestUrl, arr,
                    new Response.Listener<String>(){
                        @Override
                        public void onResponse(String response) {
                            YLog.d("response: " + response);
                            // Pending records are cleared only after a successful response; on
                            // error they stay for the next attempt.
                            PreferenceUtils.remove("ad_launch_fb");
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    YLog.d("error: " + error.toString());
                }
            });
            mQueue.add(jsonArrayRequest);
        } catch (JSONException e) {
            YLog.exception(e, "YDSplashAdView fbLaunchAD error", 20);
        }
    }
}
