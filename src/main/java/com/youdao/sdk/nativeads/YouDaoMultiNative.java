/*
 * Loads several native ads per request for one ad unit, from the network or, when no network is
 * available, from a local cache. Public request methods hand a RequestRetrier to
 * AdRequestDispatcher, whose callback runs loadNativeAd to build a URL carrying previously seen
 * creative ids. requestNativeAd downloads the JSON, downloadJson checks status and length, reports
 * timing URLs and passes the response to CustomEventLoader, whose listener builds NativeAds,
 * checks storage permission, notifies the network listener and caches brand entries. The Context
 * is held weakly; once it is gone, getContextOrDestroy reports failure and destroy swaps in an
 * inert listener.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.youdao.sdk.common.NativeIndividualDownloadOptions;
import com.youdao.sdk.other.AdHttpRequest;
import com.youdao.sdk.other.AdRequestDispatcher;
import com.youdao.sdk.other.AdRequestManager;
import com.youdao.sdk.other.AdResponseKey;
import com.youdao.sdk.other.AdSdkInitializer;
import com.youdao.sdk.other.CustomEventLoader;
import com.youdao.sdk.other.HttpAdResponse;
import com.youdao.sdk.other.HttpHelper;
import com.youdao.sdk.other.HttpTaskRunner;
import com.youdao.sdk.other.ListUtils;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.MacroReplacer;
import com.youdao.sdk.other.NetworkUtils2;
import com.youdao.sdk.other.ResponseBodyReader;
import com.youdao.sdk.other.AdNativeData;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to load multi Native Ad from YouDao server
 */

public class YouDaoMultiNative {

	/**
	 * Held weakly so this object does not keep an Activity alive; most paths read it through
	 * getContextOrDestroy, which tears the object down when the reference has been cleared.
	 */
	private final WeakReference<Context> mContext;
	private final String mAdUnitId;
	/**
	 * Not null after construction: the constructor rejects null and destroy replaces it with
	 * EMPTY_NETWORK_LISTENER.
	 */
	private YouDaoMultiNativeNetworkListener mYouDaoNativeNetworkListener;
	private YouDaoNative.YouDaoNativeEventListener mYouDaoNativeEventListener;
	private YouDaoNative.YouDaoConfirmDialogClickListener mYouDaoConfirmDialogClickListener;
	private NativeIndividualDownloadOptions mNativeIndividualDownloadOptions;
	/**
	 * Null until setLocalExtras or setAdResourceCached runs, and passed to CustomEventLoader as it
	 * stands.
	 */
	private Map<String, Object> mLocalExtras;
	/**
	 * Updated from the LASTBRANDREQUEST header of each downloaded response; a missing or
	 * non-integer header keeps the previous value.
	 */
	private int lastBrandRequest = 0;
	/**
	 * Reaches requests only through local extras, so it takes effect after the next setLocalExtras
	 * or setAdResourceCached call.
	 */
	private boolean isResourceCached = false;

	public interface YouDaoMultiNativeNetworkListener {
		public void onNativeLoad(NativeAds nativeAds);

		public void onNativeFail(NativeErrorCode errorCode);
	}

	public interface YouDaoMultiNativeEventListener {
		public void onNativeClick(View view, NativeResponse nativeResponse);

		public void onNativeImpression(View view,
				List<NativeResponse> nativeResponses);
	}

	public YouDaoMultiNative(
			Context context,
			String adUnitId,
			YouDaoMultiNativeNetworkListener youDaoNativeNetworkListener) {

		if (context == null) {
			throw new IllegalArgumentException("Context may not be null.");
		}

		if (adUnitId == null) {
			throw new IllegalArgumentException("AdUnitId may not be null.");
		}

		if (youDaoNativeNetworkListener == null) {
			throw new IllegalArgumentException(
					"YouDaoNativeNetworkListener may not be null.");
		}

		// Arguments are all validated before any SDK initialisation, dispatcher preparation or
		// cache cleanup, so a rejected call leaves no side effects.
		AdSdkInitializer.init(context);
		mContext = new WeakReference<Context>(context);
		mAdUnitId = adUnitId;
		mYouDaoNativeNetworkListener = youDaoNativeNetworkListener;

		// Start with inert listeners until real ones are set.
		mYouDaoNativeEventListener = YouDaoNative.EMPTY_EVENT_LISTENER;
		mYouDaoConfirmDialogClickListener = YouDaoNative.EMPTY_CONFIRMCLICK_LISTENER;

		AdRequestDispatcher.prepare(context);
		CacheAdUtil.removeInvalide(context, mAdUnitId);
	}

	public void setMultiNativeEventListener(
			YouDaoNative.YouDaoNativeEventListener youDaoNativeEventListener) {
		// Null restores the inert listener, so code that fires events never has to null-check this
		// field.
		mYouDaoNativeEventListener = youDaoNativeEventListener == null ? YouDaoNative.EMPTY_EVENT_LISTENER
				: youDaoNativeEventListener;
	}

	public void setMultiConfirmDialogClickListener(
			YouDaoNative.YouDaoConfirmDialogClickListener youDaoConfirmDialogClickListener) {
		mYouDaoConfirmDialogClickListener = youDaoConfirmDialogClickListener == null ? YouDaoNative.EMPTY_CONFIRMCLICK_LISTENER
				: youDaoConfirmDialogClickListener;
	}

	/*
	 * Defend against NPE by re-assigning the listeners to a static, inert
	 * listener instance.
	 */
	public void destroy() {
		// After clearing, every getContextOrDestroy call returns null, so later callbacks and
		// requests stop at their context check.
		mContext.clear();
		mYouDaoNativeNetworkListener = EMPTY_NETWORK_LISTENER;
		mYouDaoNativeEventListener = YouDaoNative.EMPTY_EVENT_LISTENER;
		AdRequestManager.getInstance().cancelAll();
	}

	/**
	 * set local extras passed along when loading custom events
	 * 
	 * @param localExtras
	 */
	public void setLocalExtras(Map<String, Object> localExtras) {
		// The copy keeps later changes to the caller's map out of requests; the flag overwrites
		// any caller value under the same key, and a null map throws NullPointerException from the
		// HashMap constructor.
		mLocalExtras = new HashMap<String, Object>(localExtras);
		mLocalExtras.put("native_command_iscached", isResourceCached);
	}

	public void setAdResourceCached(boolean isResourceCached) {
		this.isResourceCached = isResourceCached;
		// Replaces any extras set earlier with a map holding only the cached flag.
		setLocalExtras(new HashMap<String, Object>());
	}

	public void refreshRequest(int requestAdNumber) {
		// Unlike makeRequest, the refresh path keeps the collected creative ids, so the next URL
		// still carries ids from earlier loads.
		refreshRequest((RequestParameters) null, requestAdNumber);
	}

	public void refreshRequest(RequestParameters requestParameters, int requestAdNumber) {
		// Offline, cached ads are served starting at sequence 0 instead of failing.
		if (!NetworkUtils2.isNetworkAvailable(mContext.get())) {
			dealCachedAd(0, requestAdNumber);
			return;
		}
		makeRequest(new RequestRetrier(requestParameters, requestAdNumber));
	}

	public void makeRequest(int requestAdNumber) {
		makeRequest((RequestParameters) null, requestAdNumber);
	}

	/**
	 * make a Native ad request, clearing the previously collected creative ids.
	 * 
	 * @param requestParameters
	 * @param requestAdNumber
	 */
	public void makeRequest(RequestParameters requestParameters, int requestAdNumber) {
		// Cleared first, so a fresh request sends no creative ids from earlier loads.
		creativeIdsColllection.empty();
		if (!NetworkUtils2.isNetworkAvailable(mContext.get())) {
			dealCachedAd(0, requestAdNumber);
			return;
		}
		makeRequest(new RequestRetrier(requestParameters, requestAdNumber));
	}

	/**
	 * Checks the network again before dispatching; the dispatcher later calls
	 * RequestRetrier.retryLoadNativeAd, which leads to loadNativeAd.
	 */
	void makeRequest(RequestRetrier requestRetrier) {

		Context nullCheckedContext = getContextOrDestroy();
		if (nullCheckedContext == null) {
			return;
		}

		if (!NetworkUtils2.isNetworkAvailable(nullCheckedContext)) {
			mYouDaoNativeNetworkListener
					.onNativeFail(NativeErrorCode.CONNECTION_ERROR);
			return;
		}

		AdRequestDispatcher.dispatch(nullCheckedContext, requestRetrier);
	}

	void loadNativeAd(RequestParameters requestParameters,
			Integer sequenceNumber, Integer requestAdNumber) {
		Context nullCheckedContext = getContextOrDestroy();
		if (nullCheckedContext == null) {
			return;
		}

		// Losing the network between dispatch and loading falls back to the cache with the same
		// sequence and count.
		if (!NetworkUtils2.isNetworkAvailable(nullCheckedContext)) {
			dealCachedAd(sequenceNumber, requestAdNumber);
			return;
		}

		MultiNativeUrlGenerator nativeUrlGenerator = new MultiNativeUrlGenerator(nullCheckedContext).withAdUnitId(mAdUnitId).withRequest(requestParameters);

		// A null sequence becomes 0, so the following check always passes and the URL always
		// carries a sequence number.
		if (sequenceNumber == null) {
			sequenceNumber = 0;
		}
		if (sequenceNumber != null) {
			nativeUrlGenerator.withSequenceNumber(sequenceNumber);
		}
		if (requestAdNumber != null) {
			nativeUrlGenerator.withRequestAdNumber(requestAdNumber);
		}

		// Duplicates are removed before joining, so an id seen in two loads is sent once, comma
		// separated.
		String creativeIds = creativeIdsColllection.toUniqueIdString();
		if (creativeIds != null) {
			nativeUrlGenerator.withCreativeIds(creativeIds);
		}

		// A null result is passed on anyway; requestNativeAd reports it as INVALID_REQUEST_URL.
		String url = nativeUrlGenerator.generateUrlString("adserver.example");
		if (url != null) {
			Logger2.log("Loading ad from: " + url);
		}

		requestNativeAd(url);

	}

	/**
	 * 缓存广告处理
	 * 
	 * @param sequenceNumber
	 * @param requestAdNumber
	 */
	private void dealCachedAd(Integer sequenceNumber, Integer requestAdNumber) {
		if (null == mYouDaoNativeNetworkListener) {
			return;
		}
		// Each list element is an HttpAdResponse; a null list means nothing usable is cached and
		// is reported as CONNECTION_ERROR.
		final List list = CacheAdUtil.getAdCache(getContextOrDestroy(), mAdUnitId, sequenceNumber, requestAdNumber);
		if (null == list) {
			mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.CONNECTION_ERROR);
			return;
		}

		final List<NativeResponse> nativeResponses = new ArrayList<NativeResponse>();
		for (int i = 0; i < list.size(); i++) {
			final HttpAdResponse adResponse = (HttpAdResponse) list.get(i);
			// 缓存成功
			CustomEventNative.CustomEventNativeListener customEventNativeListener = new CustomEventNative.CustomEventNativeListener() {
				// Results are counted against the cached list: with three cached ads, the first
				// two callbacks only append, and the third builds one NativeAds, records its
				// creative ids and notifies the listener.
				@Override
				public void onNativeAdLoaded(AdNativeData adNativeData) {
					Context context = getContextOrDestroy();
					if (context == null) {
						return;
					}
					NativeResponse nativeResponse;
					// Responses without a custom event use the constructor that takes the extra
					// true flag; those with one use the custom-event constructor.
					if (null == adResponse.getCustomEvent()) {
						nativeResponse = new NativeResponse(context, mAdUnitId, adNativeData, mYouDaoNativeEventListener, adResponse, true, mYouDaoConfirmDialogClickListener);
					} else {
						nativeResponse = new NativeResponse(context, adResponse, mAdUnitId, adNativeData, mYouDaoNativeEventListener, mYouDaoConfirmDialogClickListener);
					}
					nativeResponses.add(nativeResponse);
					if (nativeResponses.size() == list.size()) {
						NativeAds nativeAd = new NativeAds(context, nativeResponses, mAdUnitId);
						creativeIdsColllection.add(nativeAd);
						mYouDaoNativeNetworkListener.onNativeLoad(nativeAd);
					}
				}

				// A single failed cached ad sends a network request to that ad's fail URL; the
				// loaded count then cannot reach the list size, so the cached batch is not
				// delivered.
				@Override
				public void onNativeAdFailed(NativeErrorCode errorCode) {
					// 多条缓存广告，只要有一条广告失败，就请求网络
					requestNativeAd(adResponse.getHeader(AdResponseKey.FAIL_URL));
				}
			};
			// Checked per item; a lost context ends the loop and leaves the remaining cached ads
			// unloaded.
			Context nullCheckedContext = getContextOrDestroy();
			if (nullCheckedContext == null) {
				return;
			}
			CustomEventLoader.loadCustomEvent(nullCheckedContext, mLocalExtras, adResponse, customEventNativeListener, mAdUnitId);

		}
	}

	void loadNativeAd(RequestParameters requestParameters) {
		loadNativeAd(requestParameters, null, null);
	}

	void requestNativeAd(String url) {
		Context nullCheckedContext = getContextOrDestroy();
		if (nullCheckedContext == null) {
			return;
		}

		if (url == null) {
			mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
			return;
		}

		HttpGet httpGet;
		try {
			// A URL that createGetRequest rejects with IllegalArgumentException is reported as
			// INVALID_REQUEST_URL.
			httpGet = HttpHelper.createGetRequest(url, nullCheckedContext);
		} catch (IllegalArgumentException e)
		{
			mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.INVALID_REQUEST_URL);
			return;
		}

		// The timestamp taken here is the start point for the duration sent in the AD_LOADED
		// report.
		downloadJson(httpGet, System.currentTimeMillis());
	}

	private void downloadJson(HttpUriRequest request, final long requestTime) {
		AdHttpRequest downloader = new AdHttpRequest(new AdHttpRequest.JsonDownloadListener() {
			// time at which the ad response was reported as loaded
			private long loadedTime;

			@Override
			public void onDownloaded(String url, final HttpAdResponse response) {

				// Read before the null and status checks, so even an error response can update
				// lastBrandRequest; a header of "3" sets it to 3.
				if (null != response) {
					try {
						String lastBrandStr = response.getHeader(AdResponseKey.LASTBRANDREQUEST);
						if (!TextUtils.isEmpty(lastBrandStr)) {
							lastBrandRequest = Integer.parseInt(lastBrandStr);
						}
					} catch (NumberFormatException e) {
						// ignore
					}
				}

				if (response == null) {
					mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNSPECIFIED);
					return;
				}

				// Checked before the generic status test: 503 gives SERVER_ERROR_RESPONSE_CODE,
				// while 404 or 204 falls through to UNEXPECTED_RESPONSE_CODE.
				if (response.getStatusCode() >= 500 && response.getStatusCode() < 600) {
					mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.SERVER_ERROR_RESPONSE_CODE);
					return;
				}

				final int HTTP_OK = 200;
				if (response.getStatusCode() != HTTP_OK) {
					mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNEXPECTED_RESPONSE_CODE);
					return;
				}
				// An empty body is reported as a failure first, but the AD_LOADED timing report is
				// still sent; a request at 1000 ms handled at 1250 ms replaces the TIME macro with
				// "250".
				if (response.getContentLength() == 0) {
					mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.EMPTY_AD_RESPONSE);

					Context nullCheckedContext = getContextOrDestroy();
					if (nullCheckedContext == null) {
						return;
					}
					String urlTemplate = response.getHeader(AdResponseKey.AD_LOADED);
					if (!TextUtils.isEmpty(urlTemplate)) {
						loadedTime = System.currentTimeMillis();
						long duration = loadedTime - requestTime;
						String urlWithTime = MacroReplacer.replace(urlTemplate, YouDaoNative.TIME, "" + duration);
						HttpHelper.reportUrl(urlWithTime, nullCheckedContext);
					}
					return;
				}

				CustomEventNative.CustomEventNativeListener customEventNativeListener = new CustomEventNative.CustomEventNativeListener() {
					@Override
					public void onNativeAdLoaded(AdNativeData adNativeData) {
						Context nullCheckedContext = getContextOrDestroy();
						if (nullCheckedContext == null) {
							return;
						}

						NativeAds nativeAds = new NativeAds(nullCheckedContext, mAdUnitId, adNativeData,
								mYouDaoNativeEventListener,
								mNativeIndividualDownloadOptions,
								mYouDaoConfirmDialogClickListener);

						String url = response.getHeader(AdResponseKey.AD_IMAGE_LOADED);
						// The image-loaded report is sent only when at least one ad response was
						// built.
						if (!TextUtils.isEmpty(url) && nativeAds.getNativeResponses() != null && nativeAds.getNativeResponses().size() > 0) {
							long duration = System.currentTimeMillis() - loadedTime;
							String urlWithTime = MacroReplacer.replace(url, YouDaoNative.TIME, "" + duration);
							HttpHelper.reportUrl(urlWithTime, nullCheckedContext);
						}

						// Starts true and becomes false at the first download-type ad without
						// WRITE_EXTERNAL_STORAGE, which stops the loop after a single failure so
						// onNativeLoad is not called.
						boolean enableDownload = true;

						// Ids are recorded before the permission check, so ads rejected for
						// permission still go into later requests.
						creativeIdsColllection.add(nativeAds);

						List<NativeResponse> nativeResponses = nativeAds.getNativeResponses();
						for (int i = 0; i < nativeResponses.size(); i++) {
							NativeResponse nativeResponse = nativeResponses.get(i);
							if (nativeResponse.isDownloadApk()
									|| nativeResponse.isDownloadApkLandpageLink()
									|| nativeResponse.isDownloadApkDetailLink()) {
								// this ad must need WRITE_EXTERNAL_STORAGE
								// permission
								enableDownload = enableDownload
										&& NetworkUtils2.hasPermission(mContext.get(),
												"android.permission.WRITE_EXTERNAL_STORAGE");
								if (!enableDownload) {
									mYouDaoNativeNetworkListener
											.onNativeFail(NativeErrorCode.WRITE_EXTERNAL_STORAGE_NEEDED);
									break;
								}
							}
						}
						// this ad could display since this ad not need
						// WRITE_EXTERNAL_STORAGE permission or
						// if need,and also got WRITE_EXTERNAL_STORAGE
						// permission
						if (enableDownload) {
							mYouDaoNativeNetworkListener
									.onNativeLoad(nativeAds);
						}
                        // Runs whether or not the ads were delivered, reading the response body
                        // again as a JSON array.
                        cacheBrand(response);
					}

					@Override
					public void onNativeAdFailed(NativeErrorCode errorCode) {
						// Falls back to the server-supplied fail URL; if that header is missing,
						// requestNativeAd reports INVALID_REQUEST_URL.
						requestNativeAd(response
								.getHeader(AdResponseKey.FAIL_URL));
					}
				};

				Context nullCheckedContext = getContextOrDestroy();
				if (nullCheckedContext == null) {
					return;
				}

				// Reported before loading the custom event, so loadedTime is set before the loaded
				// callback reads it.
				String urlTemplate = response.getHeader(AdResponseKey.AD_LOADED);
				if (!TextUtils.isEmpty(urlTemplate)) {
					loadedTime = System.currentTimeMillis();
					long duration = loadedTime - requestTime;
					String urlWithTime = MacroReplacer.replace(urlTemplate, YouDaoNative.TIME, "" + duration);
					HttpHelper.reportUrl(urlWithTime, nullCheckedContext);
				}
				CustomEventLoader.loadCustomEvent(nullCheckedContext,
						mLocalExtras, response, customEventNativeListener, mAdUnitId);
			}
		});

		try {
			// Any exception thrown while starting the task is logged and reported as UNSPECIFIED.
			HttpTaskRunner.execute(downloader, new HttpUriRequest[]{request});
		} catch (Exception exception) {
			Logger2.log("Failed to download json", exception);
			mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.UNSPECIFIED);
		}
	}

	/**
	 * 缓存品牌广告
	 * 
	 * @param response
	 */
	private void cacheBrand(HttpAdResponse response) {
        // Each array element is marked as not cached and stored by cost type and magic number; a
        // missing cost type is passed as null, while a missing magic number skips only that entry.
        JSONArray adsJsonObject = null;
		try {
			adsJsonObject = new JSONArray(ResponseBodyReader.read(response));
		} catch (JSONException e) {
			Logger2.log("Failed to parse json", e);
		}

		if (adsJsonObject != null) {
			for (int i = 0; i < adsJsonObject.length(); ++i) {
				try {
					JSONObject customData = adsJsonObject.getJSONObject(i);
					customData.put("native_command_iscached", false);
					String costType = null;
					try {
						costType = customData.getString(AdResponseKey.COST_TYPE.getKey());
					} catch (Exception e) {
						e.printStackTrace();
					}
					CacheAdUtil.updateCache(costType, customData
							.getString(AdResponseKey.MAGIC_NO.getKey()),
							customData.toString(), null, mContext.get(),
							mAdUnitId);
				} catch (JSONException e) {
					Logger2.log("Failed to parse json", e);
				}
			}
		}
	}

	/**
	 * Installed by destroy: ads that still arrive are destroyed instead of delivered, and failures
	 * are ignored.
	 */
	static final YouDaoMultiNativeNetworkListener EMPTY_NETWORK_LISTENER = new YouDaoMultiNativeNetworkListener() {
		@Override
		public void onNativeLoad(NativeAds nativeAds) {
			nativeAds.destroy();
		}

		@Override
		public void onNativeFail(NativeErrorCode errorCode) {
		}
	};

	/**
	 * Keeps the parameters and ad count for the dispatcher callback; its sequence is passed as
	 * null, which loadNativeAd turns into 0.
	 */
	class RequestRetrier implements AdRequestDispatcher.RequestListener {
		private final RequestParameters parameters;
		private final int adNumber;

		RequestRetrier(RequestParameters parameters, int adNumber) {
			this.parameters = parameters;
			this.adNumber = adNumber;
		}

		@Override
		public void retryLoadNativeAd() {
			loadNativeAd(parameters, null, adNumber);
		}
	}

	/**
	 * Shared across requests and cleared only by makeRequest with parameters.
	 */
	CreativeIdsColllection creativeIdsColllection = new CreativeIdsColllection();

	/**
	 * Public methods synchronize on the collection so that adding, deduplicating and clearing do
	 * not interleave; unique is called only from the synchronized toUniqueIdString.
	 */
	public class CreativeIdsColllection {

		/**
		 * The capacity of 10 is only an initial size; the list grows as ads arrive.
		 */
		List<String> ids = new ArrayList<String>(10);

		public synchronized void add(NativeAds nativeAds) {
			List<NativeResponse> nativeResponseList = nativeAds
					.getNativeResponses();
			if (nativeResponseList != null) {
				for (NativeResponse nativeResponse : nativeResponseList) {
					ids.add(nativeResponse.getCreativeId());
				}
			}
		}

		public synchronized String toUniqueIdString() {
			unique();
			return ListUtils.join(ids, ",");
		}

		public synchronized void empty() {
			ids.clear();
		}

		private void unique() {
			ids = ListUtils.unique(ids);
		}
	}

	/**
	 * Callers must return when this yields null; the failure goes to the current listener before
	 * destroy swaps in the inert one, so it is reported once.
	 */
	Context getContextOrDestroy() {
		Context context = mContext.get();
		if (context == null) {
			if (mYouDaoNativeNetworkListener != null) {
				mYouDaoNativeNetworkListener.onNativeFail(NativeErrorCode.NATIVE_CONTEXT_NULL);
			}
			destroy();
			Logger2.log("Weak reference to Activity Context in YouDaoMultiNative became null. This instance of YouDaoMultiNative is destroyed and No more requests will be processed.");
		}
		return context;
	}


	public void setmNativeIndividualDownloadOptions(
			NativeIndividualDownloadOptions mNativeIndividualDownloadOptions) {
		this.mNativeIndividualDownloadOptions = mNativeIndividualDownloadOptions;
	}

	/**
	 * Reflects the most recent response that carried a valid LASTBRANDREQUEST header, or 0 if none
	 * has.
	 */
	public int getLastBrandRequest() {
		return lastBrandRequest;
	}
}
