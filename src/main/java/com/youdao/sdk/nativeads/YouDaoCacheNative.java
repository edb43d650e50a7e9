/*
 * Keeps a small cache of native ad responses for one ad unit, hands them out on request and
 * refills it in the background. Loads go through a YouDaoNative whose listener passes each new ad
 * to the oldest waiting caller or stores it with a timestamp, then asks for another load. Failures
 * go to the oldest waiting caller and schedule a retry on the handler with a doubling delay. A
 * load is sent only when none is in flight, fetching is not stopped and the cache holds fewer ads
 * than the cache size.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.youdao.sdk.other.ListUtils;
import com.youdao.sdk.other.TimestampWrapper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class YouDaoCacheNative {

    /**
     * Minimum and default cache size; setCacheSize raises any smaller value to it.
     */
    private static final int CACHE_LIMIT = 2;

    private static final int DEFAULT_RETRY_TIME_MILLISECONDS = 1000;

    /**
     * A cached ad whose age reaches 900000 ms (15 minutes) is dropped when dequeued.
     */
    private static final int EXPIRATION_TIME_MILLISECONDS = 15 * 60 * 1000;

    private static final int MAXIMUM_RETRY_TIME_MILLISECONDS = 5 * 60 * 1000;

    /**
     * Each failure doubles the retry delay: 1000, 2000, 4000 and so on up to 256000 ms, then
     * 512000 is capped to 300000.
     */
    private static final double EXPONENTIAL_BACKOFF_FACTOR = 2.0;

    private YouDaoNative mYouDaoNative;

    private WeakReference<Context> mContext;

    private RequestParameters mRequestParameters;

    private final List<TimestampWrapper<NativeResponse>> mNativeAdCache;

    private final Handler mReplenishCacheHandler;

    private final Runnable mReplenishCacheRunnable;

    /**
     * Set while a loadNativeAd call awaits its listener callback, so replenishCache never starts a
     * second request at the same time.
     */
    boolean mRequestInFlight;

    /**
     * Set while a delayed retry is posted, so _dequeueAd does not post another refill on top of
     * it.
     */
    boolean mRetryInFlight;

    /**
     * Counts successful loads and is sent with each request; destroy resets it to 0.
     */
    int mSequenceNumber;

    int mRetryTimeMilliseconds;

    /**
     * Callers of loadAds that found no cached ad, served first-in first-out by the next load
     * result, success or failure.
     */
    private List<YouDaoNative.YouDaoNativeNetworkListener> waitNetworkListeners;
    /* 广告 id 碰撞 */
    private volatile boolean isAdRepeated;

    CreativeIdsColllection creativeIdsColllection = new CreativeIdsColllection();

    /* 广告缓存数 */
    private int mCacheSize = CACHE_LIMIT;

    private final YouDaoNative.YouDaoNativeNetworkListener mYouDaoNativeNetworkListener;

    /**
     * Set by an empty ad response; only preLoadAds and loadAds clear it again.
     */
    private volatile boolean stopFetchAd = false;//无广告时停止请求广告

    private YouDaoNative.YouDaoNativeEventListener youdaoNativeEventListener;

    YouDaoCacheNative(final List<TimestampWrapper<NativeResponse>> cachedNativeAds,
                      final Handler handler,
                      final String adUnitId,
                      final Context context) {
        // Held weakly so the cache does not keep the context alive; dequeueAd binds ads to it only
        // while it still exists.
        mContext = new WeakReference<Context>(context);
        mNativeAdCache = cachedNativeAds;
        mReplenishCacheHandler = handler;
        mReplenishCacheRunnable = new Runnable() {

            @Override
            public void run() {
                mRetryInFlight = false;
                replenishCache();
            }
        };

        waitNetworkListeners = new ArrayList<YouDaoNative.YouDaoNativeNetworkListener>();

        mYouDaoNativeNetworkListener = new YouDaoNative.YouDaoNativeNetworkListener() {


            @Override
            public void onNativeLoad(final NativeResponse nativeResponse) {

                // After destroy mYouDaoNative is null, so a late success is ignored and does not
                // refill.
                if (null != mYouDaoNative) {
                    mRequestInFlight = false;
                    mSequenceNumber++;
                    // When the repeated flag is set, creative ids are not collected and are not
                    // sent with later requests.
                    if(!isAdRepeated) {
                        creativeIdsColllection.add(nativeResponse.getCreativeId());
                    }
                    resetRetryTime();
                    // Handing the ad to a waiting caller first means it never enters the cache, so
                    // the following replenishCache still sees room and sends another request.
                    nativeAdtoSuccessBack(nativeResponse);
                    replenishCache();
                }
            }

            @Override
            public void onNativeFail(final NativeErrorCode errorCode) {
                mRequestInFlight = false;

                nativeAdtoFailBack(errorCode);
                // Once the delay has reached the 300000 ms cap, this failure resets it to 1000 ms
                // without posting a retry; refilling then waits for the next loadAds, preLoadAds
                // or dequeue.
                if (mRetryTimeMilliseconds >= MAXIMUM_RETRY_TIME_MILLISECONDS) {
                    resetRetryTime();
                } else if (errorCode == NativeErrorCode.EMPTY_AD_RESPONSE) {
                    resetRetryTime();
                    stopFetchAd = true;
                } else {
                    updateRetryTime();
                    mRetryInFlight = true;
                    // The runnable clears mRetryInFlight before calling replenishCache.
                    mReplenishCacheHandler.postDelayed(mReplenishCacheRunnable, mRetryTimeMilliseconds);
                }
            }
        };

        mYouDaoNative = new YouDaoNative(context, adUnitId, mYouDaoNativeNetworkListener);
        mSequenceNumber = 0;
        creativeIdsColllection.empty();
        mRetryTimeMilliseconds = DEFAULT_RETRY_TIME_MILLISECONDS;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread with a
     * Looper, and retries and refills run on that thread.
     */
    public YouDaoCacheNative(String adUnitId, Context context) {
        this(new ArrayList<TimestampWrapper<NativeResponse>>(CACHE_LIMIT), new Handler(), adUnitId, context);
    }

    private synchronized void clearListener() {
        waitNetworkListeners.clear();
    }

    /*
     * 获取广告之后统一返回
     */
    private synchronized void nativeAdtoSuccessBack(final NativeResponse response) {
        // A waiting caller takes precedence over the cache.
        if (!waitNetworkListeners.isEmpty()) {
            YouDaoNative.YouDaoNativeNetworkListener listener = waitNetworkListeners.remove(0);
            if (null != listener) {
                listener.onNativeLoad(response);
            }
        } else {
            mNativeAdCache.add(new TimestampWrapper<NativeResponse>(response));
        }
    }

    private synchronized void pushWaitListener(YouDaoNative.YouDaoNativeNetworkListener networkListener) {

        waitNetworkListeners.add(networkListener);
    }

    /*
     * 获取广告失败
     */
    private synchronized void nativeAdtoFailBack(NativeErrorCode errorCode) {
        if (!waitNetworkListeners.isEmpty()) {
            YouDaoNative.YouDaoNativeNetworkListener listener = waitNetworkListeners.remove(0);
            if (null != listener) {
                listener.onNativeFail(errorCode);
            }
        }
    }

    public final void setYoudaoNativeEventListener(YouDaoNative.YouDaoNativeEventListener youdaoNativeEventListener) {

        this.youdaoNativeEventListener = youdaoNativeEventListener;
    }

    /**
     * 设置缓存的广告数量，默认值为{@value #CACHE_LIMIT}。
     */
    public final void setCacheSize(int cacheSize) {
        // For example, setCacheSize(1) gives 2 and setCacheSize(5) gives 5.
        if (cacheSize < CACHE_LIMIT) {
            mCacheSize = CACHE_LIMIT;
        } else {
            mCacheSize = cacheSize;
        }
    }

    /*
     * 预加载广告
     */
    public void preLoadAds(RequestParameters requestParameters) {

        // Does nothing after destroy or when getContextOrDestroy returns null.
        if (null == mYouDaoNative || null == mYouDaoNative.getContextOrDestroy()) {
            return;
        }
        // Drops every waiting listener, so earlier loadAds callers still waiting get no callback.
        clearListener();
        stopFetchAd = false;
        mRequestParameters = requestParameters;
        replenishCache();
    }

    /**
     * 请求广告。当广告获取失败或者缓存中没有广告库存，则触发预加载并且调用联网加载。
     *
     * @param requestParameters 请求时的参数
     * @param networkListener   联网加载的回调接口
     */
    public void loadAds(final RequestParameters requestParameters,
                        final YouDaoNative.YouDaoNativeNetworkListener networkListener,
                        final Context context) {

        // Fails at once with UNSPECIFIED after destroy or when no context is given.
        if (null == mYouDaoNative || null == context) {

            networkListener.onNativeFail(NativeErrorCode.UNSPECIFIED);
            return;
        }
        mContext = new WeakReference<Context>(context);
        mYouDaoNative.bindContext(context);
        stopFetchAd = false;
        mRequestParameters = requestParameters;

        if (null != mYouDaoNative && null != youdaoNativeEventListener) {
            mYouDaoNative.setNativeEventListener(youdaoNativeEventListener);
        }
        // dequeueAd also posts a refill, but the direct replenishCache below sets mRequestInFlight
        // first, so the posted runnable finds a request in flight and sends nothing.
        NativeResponse response = dequeueAd();
        if (null != response) {

            networkListener.onNativeLoad(response);
        } else {

            // The callback comes with the next load result instead.
            pushWaitListener(networkListener);
        }
        replenishCache();
    }

    /**
     * 广告的销毁
     */
    public void destroy() {
        if (mYouDaoNative != null) {
            mYouDaoNative.destroy();
            mYouDaoNative = null;
        }
        mRequestParameters = null;
        // Each cached response is destroyed before the list is cleared.
        for (TimestampWrapper<NativeResponse> response : mNativeAdCache) {
            response.instance.destroy();
        }
        mNativeAdCache.clear();
        clearListener();
        mReplenishCacheHandler.removeMessages(0);
        mRequestInFlight = false;
        mSequenceNumber = 0;
        creativeIdsColllection.empty();
        resetRetryTime();
    }

    /**
     * 从缓存中拿出一个广告对象
     */
    public NativeResponse dequeueAd() {
        NativeResponse response = _dequeueAd();
        if (response != null) {
            // The context may already be collected; the ad is then returned without binding.
            Context context = mContext.get();
            if (context != null) {
                response.bindContext(context);
            }
        } else {
            response = null;
        }
        return response;
    }

    /**
     * 返回当前是否有广告id 碰撞的情况
     */
    public boolean isAdRepeated() {
        return isAdRepeated;
    }

    /**
     * 设置是否需要重复去广告id
     *
     * @param isAdRepeated
     */
    public void setAdRepeated(boolean isAdRepeated) {
        this.isAdRepeated = isAdRepeated;
    }

    private NativeResponse _dequeueAd() {
        final long now = SystemClock.uptimeMillis();

        // Posts a refill even when a cached ad is about to be returned, keeping the cache topped
        // up.
        if (!mRequestInFlight && !mRetryInFlight) {
            // Replenish asynchronously through the handler with zero delay.
            mReplenishCacheHandler.post(mReplenishCacheRunnable);
        }

        while (!mNativeAdCache.isEmpty()) {
            final TimestampWrapper<NativeResponse> cachedAd = mNativeAdCache.remove(0);

            // Age is uptime now minus the stored timestamp. For example, an ad stamped at 100000
            // and dequeued at 1000000 is 900000 ms old, so it is removed and the loop tries the
            // next one.
            final long ageMillis = now - cachedAd.createdTimestamp;
            if (ageMillis >= EXPIRATION_TIME_MILLISECONDS) {
                // Ad has expired; skip it.
                continue;
            }

            return cachedAd.instance;
        }

        return null;
    }

    void updateRetryTime() {
        // The compound assignment multiplies as a double and truncates back to int.
        mRetryTimeMilliseconds *= EXPONENTIAL_BACKOFF_FACTOR;
        if (mRetryTimeMilliseconds > MAXIMUM_RETRY_TIME_MILLISECONDS) {
            mRetryTimeMilliseconds = MAXIMUM_RETRY_TIME_MILLISECONDS;
        }
    }

    void resetRetryTime() {
        mRetryTimeMilliseconds = DEFAULT_RETRY_TIME_MILLISECONDS;
    }

    void replenishCache() {
        if (stopFetchAd) {
            return;
        }
        // With a cache size of 2, one cached ad lets a request go out; two cached ads block it.
        if (!mRequestInFlight && mYouDaoNative != null && mNativeAdCache.size() < mCacheSize) {
            mRequestInFlight = true;
            // Sends the sequence number and the collected creative ids, with duplicates removed
            // and joined by commas.
            mYouDaoNative.loadNativeAd(mRequestParameters, mSequenceNumber, creativeIdsColllection.toUniqueIdString());
        }
    }


    /**
     * Collects loaded creative ids; its public methods lock on the collection instance.
     */
    public class CreativeIdsColllection {
        List<String> ids = new ArrayList<String>(10);

        public synchronized void add(String id) {
            ids.add(id);
        }


        public synchronized String toUniqueIdString() {
            // Duplicates are removed only here, by replacing the list with a distinct copy just
            // before joining.
            unique();
            return ListUtils.join(ids, ",");
        }

        public synchronized void empty() {
            ids.clear();
        }

        /**
         * Only called from the synchronized toUniqueIdString, so it needs no lock of its own.
         */
        private void unique() {
            ids = ListUtils.distinct(ids);
        }
    }


}
