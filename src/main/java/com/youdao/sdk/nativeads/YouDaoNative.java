/*
 * Loads native ads for one ad unit and reports the outcome to a network listener. A request is
 * queued through AdRequestDispatcher, and when the dispatcher calls NativeLoadTask.onReady,
 * loadNativeAd does one of two things. With no network it replays a cached ad. Otherwise it builds
 * a request URL and downloads the ad JSON on a background HTTP task. The response is classified by
 * status code and body length, then handed to CustomEventLoader, whose listener wraps the data in
 * a NativeResponse, delivers it and caches it for offline use; a failed adapter load re-requests a
 * fail or fallback URL. The context is held weakly, and any step that finds it gone reports
 * NATIVE_CONTEXT_NULL and destroys the instance, after which every listener is a no-op
 * placeholder.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.view.View;

import com.youdao.sdk.common.NativeIndividualDownloadOptions;
import com.youdao.sdk.common.YouDaoAd;
import com.youdao.sdk.other.AdSdkInitializer;
import com.youdao.sdk.other.AdResponseKey;
import com.youdao.sdk.other.MacroReplacer;
import com.youdao.sdk.other.AdRequestManager;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.CustomEventLoader;
import com.youdao.sdk.other.AdNativeData;
import com.youdao.sdk.other.NativeRequestBuilder;
import com.youdao.sdk.other.HttpAdResponse;
import com.youdao.sdk.other.AdHttpRequest;
import com.youdao.sdk.other.AdRequestDispatcher;
import com.youdao.sdk.other.HttpHelper;
import com.youdao.sdk.other.ResponseBodyReader;
import com.youdao.sdk.other.HttpTaskRunner;
import com.youdao.sdk.other.NetworkUtils2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 有道原生广告请求与处理类
 */
public class YouDaoNative {

    /* 服务端返回的 LASTBRANDREQUEST 值 */
    protected int lastBrandRequest = 0;
    /**
     * Ad unit passed to the request builder, the offline cache and the custom event loader; it
     * cannot change after construction.
     */
    private final String mAdUnitId;
    /**
     * Held weakly so this object does not keep the caller's context alive; getContextOrDestroy
     * turns a cleared reference into a NATIVE_CONTEXT_NULL failure followed by destroy().
     */
    private WeakReference<Context> mContext;
    /**
     * Null until setLocalExtras is called; passed unchanged to every CustomEventLoader.load call,
     * both online and cached.
     */
    private Map<String, Object> mLocalExtras;
    /**
     * Never null after construction: the constructor rejects null and destroy() swaps in
     * EMPTY_NETWORK_LISTENER.
     */
    private YouDaoNativeNetworkListener mYouDaoNativeNetworkListener;
    private YouDaoNativeEventListener mYouDaoNativeEventListener;
    /**
     * Optional; only the three-argument loadNativeAd adds it to the request URL.
     */
    private YouDaoNativeMultiAdRenderer mMultiAdRenderer;
    private YouDaoConfirmDialogClickListener mYouDaoConfirmDialogClickListener;
    /**
     * Applied only to responses built on the network path in downloadJson; ads replayed from cache
     * do not receive it.
     */
    private NativeIndividualDownloadOptions mNativeIndividualDownloadOptions;
    /**
     * When true, an ad that needs external storage permission is still delivered instead of
     * failing with WRITE_EXTERNAL_STORAGE_NEEDED.
     */
    protected boolean isStreamAd;
    /**
     * Set on the first Facebook adapter failure that has a fallback URL; a second such failure
     * while it is set turns Facebook off in the global options.
     */
    protected boolean thirdEnable;
    /**
     * Placeholder installed by destroy(); it destroys any response that still arrives, so an ad
     * finished after destroy() is released instead of shown.
     */
    static final YouDaoNativeNetworkListener EMPTY_NETWORK_LISTENER = new YouDaoNativeNetworkListener() {
        @Override
        public void onNativeLoad(NativeResponse nativeResponse) {
            // Frees the late response, since no caller is left to own it.
            nativeResponse.destroy();
        }

        @Override
        public void onNativeFail(NativeErrorCode errorCode) {
        }
    };

    /**
     * No-op placeholder so impression and click reporting never needs a null check.
     */
    static final YouDaoNativeEventListener EMPTY_EVENT_LISTENER = new YouDaoNativeEventListener() {
        @Override
        public void onNativeImpression(View view, NativeResponse nativeResponse) {
        }

        @Override
        public void onNativeClick(View view, NativeResponse nativeResponse) {
        }
    };

    /**
     * No-op placeholder used until a dialog listener is set and after destroy().
     */
    static final YouDaoConfirmDialogClickListener EMPTY_CONFIRMCLICK_LISTENER = new YouDaoConfirmDialogClickListener() {
        @Override
        public void onPositiveButtonClick(NativeResponse nativeResponse) {
        }

        @Override
        public void onNegativeButtonClick(NativeResponse nativeResponse) {
        }
    };

    /**
     * Macro replaced by an elapsed time in milliseconds inside the AD_LOADED and AD_IMAGE_LOADED
     * tracking URLs.
     */
    public static String TIME = "{TIME}";


    protected void setStreamAd(boolean isStreamAd) {
        this.isStreamAd = isStreamAd;
    }

    /**
     * Rejects a null context, ad unit or network listener, then initialises the SDK and the
     * request dispatcher. It also purges invalid cache entries for this unit before any request.
     * Event and dialog listeners start as no-ops.
     */
    public YouDaoNative(final Context context, final String adUnitId, final YouDaoNativeNetworkListener youdaoNativeNetworkListener) {
        if (context == null)
            throw new IllegalArgumentException("Context may not be null.");
        if (adUnitId == null) {
            throw new IllegalArgumentException("AdUnitId may not be null.");
        }
        if (youdaoNativeNetworkListener == null) {
            throw new IllegalArgumentException("YouDaoNativeNetworkListener may not be null.");
        }

        AdSdkInitializer.initialize(context);//初始化sdk所需信息
        this.mContext = new WeakReference(context);
        this.mAdUnitId = adUnitId;
        this.mYouDaoNativeNetworkListener = youdaoNativeNetworkListener;
        this.mYouDaoNativeEventListener = EMPTY_EVENT_LISTENER;
        this.mYouDaoConfirmDialogClickListener = EMPTY_CONFIRMCLICK_LISTENER;
        AdRequestDispatcher.init(context);
        CacheAdUtil.removeInvalide(context, mAdUnitId);
    }


    /**
     * A YouDaoNativeListener extends both listener interfaces, so the same object is registered
     * for load results and for impressions and clicks.
     */
    @Deprecated
    public YouDaoNative(final Context context, final String adUnitId, final YouDaoNativeListener youdaoNativeListener) {
        this(context, adUnitId, (YouDaoNativeNetworkListener) youdaoNativeListener);
        this.setNativeEventListener(youdaoNativeListener);
        CacheAdUtil.removeInvalide(context, mAdUnitId);
    }

    /**
     * Passing null restores the no-op listener rather than storing null.
     */
    public void setNativeEventListener(YouDaoNativeEventListener youdaoNativeEventListener) {
        this.mYouDaoNativeEventListener = (youdaoNativeEventListener == null ? EMPTY_EVENT_LISTENER : youdaoNativeEventListener);
    }

    public void setmYouDaoConfirmDialogClickListener(YouDaoConfirmDialogClickListener l) {
        // Null restores the no-op placeholder, so later NativeResponse objects never receive a
        // null dialog listener.
        this.mYouDaoConfirmDialogClickListener = (l == null ? EMPTY_CONFIRMCLICK_LISTENER : l);
    }

    /**
     * Replaces the weak context so requests can run again; listeners swapped out by destroy() are
     * not restored.
     */
    protected void bindContext(Context context) {
        this.mContext = new WeakReference<Context>(context);
    }


    /**
     * Offline path: looks up a cached response for this unit and brand value. On a miss it reports
     * EMPTY_AD_RESPONSE when the server's last brand value exceeds the requested one (last 3,
     * requested 1) and CONNECTION_ERROR otherwise, including when brandRequest is null. On a hit
     * the cached response goes through the same adapter loading as a fresh one.
     */
    private void dealCachedAd(Integer brandRequest) {
        // 网络不好从缓存里面取广告
        final HttpAdResponse adResponse = CacheAdUtil.getAdCache(getContextOrDestroy(), mAdUnitId, brandRequest);

        if (adResponse == null) {
            if (brandRequest != null && getLastBrandRequest() > brandRequest) {
                mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.EMPTY_AD_RESPONSE);
            } else {
                mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.CONNECTION_ERROR);
            }
        } else {
            CustomEventNative.CustomEventNativeListener customEventNativeListener = new CustomEventNative.CustomEventNativeListener() {
                @Override
                public void onNativeAdLoaded(AdNativeData adNativeData) {
                    Context context = getContextOrDestroy();
                    if (null != context) {
                        NativeResponse nativeResponse = null;
                        // A cached entry with no live HttpResponse uses the constructor taking the
                        // extra true flag; an entry that still has headers also refreshes
                        // lastBrandRequest from them.
                        if (adResponse.getHttpResponse() == null) {
                            nativeResponse = new NativeResponse(context, mAdUnitId, adNativeData, mYouDaoNativeEventListener, adResponse, true,
                                    mYouDaoConfirmDialogClickListener);
                        } else {
                            nativeResponse = new NativeResponse(context, adResponse, mAdUnitId, adNativeData, mYouDaoNativeEventListener, mYouDaoConfirmDialogClickListener);

                            String lastBrandRequest = adResponse.getHeader(AdResponseKey.LASTBRANDREQUEST);
                            if (!TextUtils.isEmpty(lastBrandRequest)) {
                                YouDaoNative.this.lastBrandRequest = Integer.parseInt(lastBrandRequest);
                            }
                        }

                        mYouDaoNativeNetworkListener.onNativeLoad(nativeResponse);
                    }
                }

                @Override
                public void onNativeAdFailed(NativeErrorCode errorCode) {
                    // Adapter failure falls back to the fail URL from the cached headers; if that
                    // header is missing, requestNativeAd reports INVALID_REQUEST_URL.
                    requestNativeAd(adResponse.getHeader(AdResponseKey.FAIL_URL), null);
                }
            };
            // Re-read because the failure paths above may already have cleared the context.
            Context context = getContextOrDestroy();
            if (context != null) {
                CustomEventLoader.load(context, mLocalExtras, adResponse, customEventNativeListener, mAdUnitId);
            }
        }
    }


    /**
     * Clears the context so every later entry point stops at getContextOrDestroy, swaps all
     * listeners for placeholders and resets the shared AdRequestManager singleton. A repeated call
     * only reports NATIVE_CONTEXT_NULL to the empty listener, which ignores it.
     */
    public void destroy() {
        mContext.clear();
        mYouDaoNativeNetworkListener = EMPTY_NETWORK_LISTENER;
        mYouDaoNativeEventListener = EMPTY_EVENT_LISTENER;
        mYouDaoConfirmDialogClickListener = EMPTY_CONFIRMCLICK_LISTENER;
        AdRequestManager.getInstance().reset();
    }

    /**
     * <p>Sets extra, custom parameters for the adapter used to load this ad.
     * <p>Note: This info method must be called before {@link #makeRequest()}.
     *
     * @param localExtras A map of extra parameters for the custom event adapter.
     *                    These extras will be passed to the adapter when attempting to
     *                    load an ad.
     */
    public void setLocalExtras(final Map<String, Object> localExtras) {
        // Copies the map, so later changes by the caller do not reach the adapters.
        mLocalExtras = new HashMap<String, Object>(localExtras);
    }


    /**
     * <p>Perform an ad request without targeting parameters.
     *
     * @param brandRequest 品牌广告请求值
     */
    public void makeRequest(Integer brandRequest) {
        // Null parameters, so the builder receives only the ad unit and brand value.
        this.makeRequest((RequestParameters) null, brandRequest);
    }


    public void makeRequest(RequestParameters requestParameters, Integer brandRequest) {
        this.makeRequest(new YouDaoNative.NativeLoadTask(requestParameters, brandRequest));
    }

    /**
     * Uses a brand value of 0 through makeRequest(RequestParameters).
     */
    public void makeRequest() {
        this.makeRequest((RequestParameters) null);
    }

    public void makeRequest(RequestParameters requestParameters) {
        // Brand value 0 rather than null, so the builder always receives a brand value and a cache
        // miss offline compares lastBrandRequest with 0.
        YouDaoNative.NativeLoadTask loadTask = new YouDaoNative.NativeLoadTask(requestParameters, 0);
        this.makeRequest(loadTask);
    }

    /**
     * The dispatcher decides when NativeLoadTask.onReady runs; without a context nothing is
     * queued.
     */
    void makeRequest(final YouDaoNative.NativeLoadTask requestTask) {
        Context context = getContextOrDestroy();
        if (context != null) {
            AdRequestDispatcher.dispatch(context, requestTask);
        }
    }

    /**
     * Variant that also passes the multi-ad renderer and a land test id to the builder;
     * NativeLoadTask calls the two-argument overload instead.
     */
    void loadNativeAd(RequestParameters requestParameters, Integer brandRequest, String landTestID) {
        Context context = getContextOrDestroy();
        if (context != null) {
            if (!NetworkUtils2.isNetworkAvailable(context)) {
                dealCachedAd(brandRequest);
            } else {
                NativeRequestBuilder nativeRequestBuilder = (new NativeRequestBuilder(context)).withAdUnitId(mAdUnitId).withRequestParameters(requestParameters);
                if (null != mMultiAdRenderer) {
                    nativeRequestBuilder.withMultiAdRenderer(mMultiAdRenderer);
                }
                if (null != brandRequest) {
                    nativeRequestBuilder.withBrandRequest(brandRequest);
                }
                if (null != landTestID) {
                    nativeRequestBuilder.withLandTestId(landTestID);
                }
                // Primary URL, plus a fallback aimed at the request path that downloadJson uses
                // only for the Facebook adapter failure.
                String urlString = nativeRequestBuilder.generateUrlString("gorgon.youdao.com");
                String fallbackUrl = nativeRequestBuilder.buildUrl("gorgon.youdao.com", "/gorgon/request.s");
                if (urlString != null) {
                    Logger2.log("Loading ad from: " + urlString);
                }
                this.requestNativeAd(urlString, fallbackUrl);
                // The preload fetch is independent of the main request; its result never reaches
                // the network listener.
                if (YouDaoAd.getYouDaoOptions().isIs7DaysPreloadEnabled()) {
                    String urlFormat = nativeRequestBuilder.buildUrl("gorgon.youdao.com", "/gorgon/prereq.s");
                    this.preLoadResource(urlFormat);
                }
            }
        }
    }

    void loadNativeAd(RequestParameters requestParameters, Integer brandRequest) {
        Context context = getContextOrDestroy();
        if (context != null) {
            // Offline: cached ads only, no URL is built.
            if (!NetworkUtils2.isNetworkAvailable(context)) {

                // Purges invalid cache entries before the offline lookup, which the three-argument
                // variant does not do.
                CacheAdUtil.removeInvalide(context, mAdUnitId);
                dealCachedAd(brandRequest);
            } else {
                NativeRequestBuilder nativeRequestBuilder = (new NativeRequestBuilder(context)).withAdUnitId(mAdUnitId).withRequestParameters(requestParameters);
                if (null != brandRequest) {
                    nativeRequestBuilder.withBrandRequest(brandRequest);
                }
                // A null URL is still passed on so that requestNativeAd reports
                // INVALID_REQUEST_URL.
                String urlString = nativeRequestBuilder.generateUrlString("gorgon.youdao.com");
                if (urlString != null) {
                    Logger2.log("Loading ad from: " + urlString);
                }
                this.requestNativeAd(urlString, nativeRequestBuilder.buildUrl("gorgon.youdao.com", "/gorgon/request.s"));
                if (YouDaoAd.getYouDaoOptions().isIs7DaysPreloadEnabled()) {
                    String urlFormat = nativeRequestBuilder.buildUrl("gorgon.youdao.com", "/gorgon/prereq.s");
                    this.preLoadResource(urlFormat);
                }
            }
        }
    }

    public void setmMultiAdRenderer(YouDaoNativeMultiAdRenderer mMultiAdRenderer) {
        this.mMultiAdRenderer = mMultiAdRenderer;
    }

    /**
     * Reports INVALID_REQUEST_URL for a null URL or one HttpHelper rejects; otherwise records the
     * start time that the AD_LOADED latency ping measures from.
     */
    void requestNativeAd(String url, String fallbackUrl) {
        Context context = getContextOrDestroy();
        if (context != null) {
            if (url == null) {
                mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
            } else {
                HttpGet httpGet;
                try {
                    httpGet = HttpHelper.createHttpGet(url, context);
                } catch (IllegalArgumentException e) {
                    mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
                    return;
                }
                long start = System.currentTimeMillis();
                this.downloadJson(httpGet, fallbackUrl, start);
            }
        }

    }

    /**
     * Builds the preload request; a URL HttpHelper rejects is reported to the network listener as
     * INVALID_REQUEST_URL.
     */
    private void preLoadResource(String url) {
        Context context = getContextOrDestroy();
        if (context != null && url != null) {
            HttpGet httpGet;
            try {
                httpGet = HttpHelper.createHttpGet(url, context);
            } catch (IllegalArgumentException e) {
                mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
                return;
            }
            this.preloadDownload(httpGet);
        }

    }

    /**
     * Runs on its own thread: fetches the preload JSON, reads its imgUrls array and passes those
     * URLs to ImageService with empty callbacks. Every failure, including a missing imgUrls key,
     * is swallowed or only logged, and the HTTP client is closed in the finally block.
     */
    private void preloadDownload(final HttpUriRequest request) {
        (new Thread(new Runnable() {
            public void run() {
                String url = request.getURI().toString();
                AndroidHttpClient httpClient = null;
                try {
                    httpClient = HttpHelper.createHttpClient();
                    HttpResponse response = httpClient.execute(request);
                    HttpAdResponse adResponse = new HttpAdResponse(response);
                    if (null != adResponse && adResponse.getStatusCode() == 200) {
                        // A null body ends the preload with nothing fetched.
                        String data = ResponseBodyReader.read(adResponse);
                        if (data == null) {
                            return;
                        }

                        JSONTokener jsonTokener = new JSONTokener(data);

                        try {
                            JSONObject jsonObject = new JSONObject(jsonTokener);
                            JSONArray array = jsonObject.getJSONArray("imgUrls");
                            if (array != null && array.length() != 0) {
                                List<String> urls = new ArrayList<String>();

                                for (int i = 0; i < array.length(); ++i) {
                                    urls.add(array.getString(i));
                                }

                                // The context is read again on this worker thread and may be null
                                // by now.
                                ImageService.get(YouDaoNative.this.getContextOrDestroy(), urls, new ImageService.ImageServiceListener() {
                                    public void onSuccess(Map<String, Bitmap> bitmaps) {
                                    }

                                    public void onFail() {
                                    }
                                });
                            }
                        } catch (JSONException e) {
                        }
                    }
                } catch (Exception e3) {
                    Logger2.log("Download task threw an internal exception", e3);
                } finally {
                    if (httpClient != null) {
                        httpClient.close();
                        httpClient = null;
                    }
                }

            }
        })).start();
    }

    /**
     * Schedules the download on HttpTaskRunner; the listener below classifies the response, sends
     * tracking pings and starts the adapter load.
     */
    private void downloadJson(final HttpUriRequest request, final String fallbackUrl, final long startTime) {
        final AdHttpRequest adHttpRequest = new AdHttpRequest(new AdHttpRequest.JsonDownloadListener() {
            // Time of the AD_LOADED ping; the AD_IMAGE_LOADED ping measures from it.
            private long adLoadedTime;

            @Override
            public void onJsonDownloaded(String url, final HttpAdResponse adResponse) {
                // lastBrandRequest is updated before classification, so error and empty responses
                // also refresh it; a non-numeric header is ignored.
                try {
                    if (null != adResponse) {
                        String lastBrandRequest = adResponse.getHeader(AdResponseKey.LASTBRANDREQUEST);
                        if (!TextUtils.isEmpty(lastBrandRequest)) {
                            YouDaoNative.this.lastBrandRequest = Integer.parseInt(lastBrandRequest);
                        }
                    }
                } catch (NumberFormatException e) {

                }

                // Checks run in order: null gives UNSPECIFIED, 500 to 599 gives
                // SERVER_ERROR_RESPONSE_CODE, any other non-200 status (such as 204) gives
                // UNEXPECTED_RESPONSE_CODE, and a 200 with zero length gives EMPTY_AD_RESPONSE;
                // only a non-empty 200 reaches the adapter.
                if (null == adResponse) {
                    mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNSPECIFIED);
                } else if (adResponse.getStatusCode() >= 500 && adResponse.getStatusCode() < 600) {
                    mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.SERVER_ERROR_RESPONSE_CODE);
                } else if (adResponse.getStatusCode() != 200) {
                    mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNEXPECTED_RESPONSE_CODE);
                } else if (adResponse.getContentLength() == 0) {
                    mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.EMPTY_AD_RESPONSE);
                    // An empty response still updates the cache by magic number and cost type; any
                    // exception there is ignored because the failure is already reported.
                    try {
                        String magicNo = adResponse.getHeader(AdResponseKey.MAGIC_NO);

                        String strCostType = adResponse.getHeader(AdResponseKey.COST_TYPE);
                        CacheAdUtil.updateCache(magicNo, mContext.get(), mAdUnitId, strCostType);
                    } catch (Exception e) {
                    }

                    Context context = getContextOrDestroy();
                    if (context != null) {
                        String adLoadedUrl = adResponse.getHeader(AdResponseKey.AD_LOADED);
                        if (!TextUtils.isEmpty(adLoadedUrl)) {
                            adLoadedTime = System.currentTimeMillis();
                            // Latency from request start, with start at 1000 ms and now at 1250 ms
                            // giving "250" for {TIME}.
                            long elape = adLoadedTime - startTime;
                            HttpHelper.ping(MacroReplacer.replace(adLoadedUrl, YouDaoNative.TIME, elape + ""), context);
                        }
                    }
                } else {
                    CustomEventNative.CustomEventNativeListener customEventNativeListener = new CustomEventNative.CustomEventNativeListener() {
                        @Override
                        public void onNativeAdLoaded(AdNativeData adNativeData) {
                            Context context = getContextOrDestroy();
                            // If the context vanished during adapter loading, failure is reported
                            // as UNEXPECTED_RESPONSE_CODE, after getContextOrDestroy has already
                            // reported NATIVE_CONTEXT_NULL.
                            if (null == context) {
                                mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNEXPECTED_RESPONSE_CODE);
                            } else {

                                String adImageLoaded = adResponse.getHeader(AdResponseKey.AD_IMAGE_LOADED);
                                if (!TextUtils.isEmpty(adImageLoaded)) {
                                    long over = System.currentTimeMillis();
                                    long imageLoaded = over - adLoadedTime;
                                    HttpHelper.ping(MacroReplacer.replace(adImageLoaded, YouDaoNative.TIME, imageLoaded + ""), context);

                                }


                                NativeResponse nativeResponse = new NativeResponse(context, adResponse, mAdUnitId, adNativeData, mYouDaoNativeEventListener, mYouDaoConfirmDialogClickListener);

                                if (mNativeIndividualDownloadOptions != null) {
                                    nativeResponse.setNativeIndividualDownloadOptions(mNativeIndividualDownloadOptions);
                                }

                                // Any of the three download forms needs WRITE_EXTERNAL_STORAGE;
                                // without it a normal ad fails and a stream ad is delivered
                                // anyway.
                                if ((nativeResponse.isDownloadApk() || nativeResponse.isDownloadApkDetailLink() || nativeResponse.isDownloadApkLandpageLink()) && !NetworkUtils2.hasPermission(mContext.get(), "android.permission.WRITE_EXTERNAL_STORAGE")) {

                                    if (!isStreamAd) {
                                        mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.WRITE_EXTERNAL_STORAGE_NEEDED);
                                    } else {
                                        mYouDaoNativeNetworkListener.onNativeLoad(nativeResponse);
                                    }
                                } else {
                                    mYouDaoNativeNetworkListener.onNativeLoad(nativeResponse);
                                }
                                // 缓存本次广告，供无网络时使用
                                CacheAdUtil.updateCache(nativeResponse.getCostType(), (String) nativeResponse.getExtra(AdResponseKey.MAGIC_NO.getKey()), ResponseBodyReader.read(adResponse), CacheAdUtil.header2Json(adResponse.getHeaders()), context, mAdUnitId);
                            }
                        }

                        @Override
                        public void onNativeAdFailed(NativeErrorCode errorCode) {
                            // A Facebook failure with a fallback URL retries that URL; the first
                            // time only sets thirdEnable, a later one also disables Facebook in
                            // the global options. Every other failure, and a Facebook failure
                            // without a fallback, retries the response's fail URL.
                            if (errorCode == NativeErrorCode.Third_NetWork_ERROR_FACEBOOK) {
                                if (!TextUtils.isEmpty(fallbackUrl)) {
                                    requestNativeAd(fallbackUrl, null);
                                    if (!thirdEnable) {
                                        thirdEnable = true;
                                    } else {
                                        YouDaoAd.getYouDaoOptions().setFaceBookEnable(false);
                                    }
                                } else {
                                    requestNativeAd(adResponse.getHeader(AdResponseKey.FAIL_URL), null);
                                }
                            } else {
                                requestNativeAd(adResponse.getHeader(AdResponseKey.FAIL_URL), null);
                            }

                        }
                    };

                    // The AD_LOADED ping is sent before the adapter starts, so adLoadedTime is set
                    // before onNativeAdLoaded can read it.
                    Context context = getContextOrDestroy();
                    if (context != null) {
                        String adLoadedUrl = adResponse.getHeader(AdResponseKey.AD_LOADED);
                        if (!TextUtils.isEmpty(adLoadedUrl)) {
                            adLoadedTime = System.currentTimeMillis();
                            long elape = adLoadedTime - startTime;
                            HttpHelper.ping(MacroReplacer.replace(adLoadedUrl, YouDaoNative.TIME, elape + ""), context);
                        }
                        CustomEventLoader.load(context, mLocalExtras, adResponse, customEventNativeListener, mAdUnitId);
                    }
                }
            }

        });
        // An exception while scheduling the task is reported as UNSPECIFIED instead of reaching
        // the caller.
        try {
            HttpTaskRunner.execute(adHttpRequest, new HttpUriRequest[]{request});
        } catch (Exception e3) {
            Logger2.log("Failed to download json", e3);
            mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNSPECIFIED);
        }
    }

    public int getLastBrandRequest() {
        return lastBrandRequest;
    }

    /**
     * Every entry point goes through here: a cleared context reports NATIVE_CONTEXT_NULL, destroys
     * this instance and returns null, so callers must check the result.
     */
    Context getContextOrDestroy() {
        Context context = this.mContext.get();
        if (context == null) {
            if (this.mYouDaoNativeNetworkListener != null) {
                this.mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.NATIVE_CONTEXT_NULL);
            }
            this.destroy();
            Logger2.log("Weak reference to Activity Context in YoudaoNative became null. This instance of YoudaoNative is destroyed and No more requests will be processed.");
        }

        return context;
    }

    @Deprecated
    YouDaoNativeNetworkListener getYouDaoNativeNetworkListener() {
        return mYouDaoNativeNetworkListener;
    }

    @Deprecated
    YouDaoNativeEventListener getYouDaoNativeEventListener() {
        return mYouDaoNativeEventListener;
    }

    @Deprecated
    public YouDaoConfirmDialogClickListener getmYouDaoConfirmDialogClickListener() {
        return mYouDaoConfirmDialogClickListener;
    }

    public void setmNativeIndividualDownloadOptions(NativeIndividualDownloadOptions mNativeIndividualDownloadOptions) {
        this.mNativeIndividualDownloadOptions = mNativeIndividualDownloadOptions;
    }

    /**
     * Receives the user's choice in a confirmation dialog raised for a NativeResponse.
     */
    public interface YouDaoConfirmDialogClickListener {
        void onPositiveButtonClick(NativeResponse nativeResponse);

        void onNegativeButtonClick(NativeResponse nativeResponse);
    }

    /**
     * Receives load results; onNativeFail gets the codes chosen in dealCachedAd, requestNativeAd
     * and downloadJson.
     */
    public interface YouDaoNativeNetworkListener {
        void onNativeLoad(NativeResponse nativeResponse);

        void onNativeFail(NativeErrorCode errorCode);
    }

    /**
     * Receives impressions and clicks forwarded by each NativeResponse.
     */
    public interface YouDaoNativeEventListener {
        void onNativeImpression(View view, NativeResponse nativeResponse);

        void onNativeClick(View view, NativeResponse nativeResponse);
    }

    /**
     * Combined listener accepted by the deprecated constructor.
     */
    @Deprecated
    public interface YouDaoNativeListener extends YouDaoNativeEventListener, YouDaoNativeNetworkListener {
    }

    /**
     * Holds request parameters and brand value until the dispatcher signals readiness, then starts
     * the two-argument loadNativeAd on the outer instance.
     */
    class NativeLoadTask implements AdRequestDispatcher.RequestListener {
        private final RequestParameters parameters;
        private final Integer brandRequest;

        NativeLoadTask(RequestParameters parameters, Integer brandRequest) {
            this.parameters = parameters;
            this.brandRequest = brandRequest;
        }

        @Override
        public void onReady() {
            loadNativeAd(this.parameters, this.brandRequest);
        }
    }
}
