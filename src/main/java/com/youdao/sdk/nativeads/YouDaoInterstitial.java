/*
 * Wraps a native ad request so that the ad can be shown as a full-screen or sized interstitial.
 * load builds a YouDaoNative whose listener routes each result into onAdLoadSuccess or
 * onAdLoadError. On success the response is stored, turned into one HTML string, the state is
 * marked ready and the InterstitialAdListener is told. show passes that string and the display
 * settings held by the setters to YouDaoInterstitialActivity, then records an impression on its
 * layout. close, handleClick and impressions reach the running activity through its static
 * getActivity, and destroy tears down the receiver, the activity and the loader.
 */
package com.youdao.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.youdao.sdk.common.NativeIndividualDownloadOptions;
import com.youdao.sdk.other.Logger2;

public class YouDaoInterstitial {

    /**
     * Holds either the HTML body taken from the response extra or "local:" followed by the main
     * image URL; show hands it unchanged to the activity.
     */
    private String htmlData;
    private Context mContext;
    private String mAdUnitId;
    private RequestParameters mRequestParameters = null;

    private boolean isSplash = false;
    private boolean isShowCloseButton = false;
    private boolean isShowSkipButton = false;
    private boolean isShowTitleBar = false;
    private boolean isShowStatusBar = false;
    /**
     * Defaults to true, the same default the activity uses when it reads is_click.
     */
    private boolean isClick = true;
    /**
     * Zero for width or height makes the activity fall back to the display's own width or height.
     */
    private int width = 0;
    private int height = 0;
    /**
     * show turns this into a gravity int, and the activity uses that int to place both the close
     * button and the skip button.
     */
    private ClosePosition closePosition = ClosePosition.TOP_LEFT;
    private NativeIndividualDownloadOptions mNativeIndividualDownloadOptions;


    public static final String HTML_RESPONSE_BODY_KEY = "Html-Response-Body";
    private YouDaoNative youdaoNative;
    /**
     * Created once in the constructor and given to every YouDaoNative that load builds, so each
     * request's result ends in onAdLoadSuccess or onAdLoadError.
     */
    private final YouDaoNative.YouDaoNativeNetworkListener mAdListener;

    public static enum InterstitialState {
        CUSTOM_EVENT_AD_READY,
        NOT_READY;

        private InterstitialState() {
        }

        /**
         * Any state other than NOT_READY counts as ready.
         */
        boolean isReady() {
            return this != NOT_READY;
        }
    }

    private InterstitialAdListener mInterstitialAdListener;
    /**
     * Starts as NOT_READY and becomes ready in onAdLoadSuccess or in preRenderHtml's finishLoad
     * callback; show does nothing until then.
     */
    private InterstitialState mCurrentInterstitialState;
    private InterstitialForwardingBroadcastReceiver mBroadcastReceiver;

    private NativeResponse mNativeResponse;
    public NativeResponse getNativeResponse() {
        return mNativeResponse;
    }

    /**
     * Starts with no listener; setmInterstitialAdListener can supply one later.
     */
    public YouDaoInterstitial(Context context, String adUnitId) {
        this(context, adUnitId, null);
    }

    public void setmInterstitialAdListener(InterstitialAdListener mInterstitialAdListener) {
        this.mInterstitialAdListener = mInterstitialAdListener;
    }

    public YouDaoInterstitial(Context context, String adUnitId, InterstitialAdListener interstitialAdListener) {
        this.mContext = context;
        this.mAdUnitId = adUnitId;
        this.mInterstitialAdListener = interstitialAdListener;

        mCurrentInterstitialState = InterstitialState.NOT_READY;
        mAdListener = new YouDaoNative.YouDaoNativeNetworkListener() {
            @Override
            public void onNativeLoad(NativeResponse nativeResponse) {
                onAdLoadSuccess(nativeResponse);
            }

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                onAdLoadError(errorCode);
            }
        };
        // The receiver gets this instance and is registered on the given context at construction;
        // destroy is the only method here that unregisters it.
        mBroadcastReceiver = new InterstitialForwardingBroadcastReceiver(this);
        mBroadcastReceiver.register(mContext);
    }


    public void setSplash(boolean splash) {
        isSplash = splash;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setClick(boolean isClick) {
        this.isClick = isClick;
    }

    public void setShowTitleBar(boolean showTitleBar) {
        isShowTitleBar = showTitleBar;
    }

    public void setShowStatusBar(boolean showStatusBar) {
        isShowStatusBar = showStatusBar;
    }

    public void setShowCloseButton(boolean showCloseButton) {
        isShowCloseButton = showCloseButton;
    }

    public void setShowSkipButton(boolean showSkipButton) {
        isShowSkipButton = showSkipButton;
    }

    public void setclosePosition(ClosePosition closePosition) {
        this.closePosition = closePosition;
    }

    /**
     * An empty ad unit ID only logs. Otherwise each call builds a new YouDaoNative, and download
     * options reach it only if they were set before this call.
     */
    public void load(RequestParameters requestParameters) {
        this.mRequestParameters = requestParameters;
        if (TextUtils.isEmpty(mAdUnitId)) {
            Logger2.log("Can't load an ad in this ad view because the ad unit ID is not set. Did " +
                    "you forget to call setAdUnitId()?");
        } else {
            youdaoNative = new YouDaoNative(mContext, mAdUnitId, mAdListener);
            if(mNativeIndividualDownloadOptions != null){
                youdaoNative.setmNativeIndividualDownloadOptions(mNativeIndividualDownloadOptions);
            }
            youdaoNative.makeRequest(mRequestParameters);
        }
    }

    /**
     * Reuses the loader and parameters from the last load, so load must have run first.
     */
    public void refresh() {
        youdaoNative.makeRequest(mRequestParameters);
    }

    public boolean isReady() {
        return mCurrentInterstitialState.isReady();
    }

    /**
     * Does nothing unless an ad has loaded. Settings changed after this call do not reach an
     * activity that is already open, because they travel as intent extras.
     */
    public void show() {
        if (mCurrentInterstitialState.isReady()) {
            YouDaoInterstitialActivity.start(mContext, htmlData, width, height, isSplash, isClick, isShowCloseButton, isShowSkipButton, closePosition.getGravity(), isShowStatusBar, isShowTitleBar);
            // The activity starts asynchronously, so the impression is recorded about 50 ms later.
            // If the activity or its layout is not there yet, the exception is logged and no
            // impression is recorded.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        recordImpression(((YouDaoInterstitialActivity) YouDaoInterstitialActivity.getActivity()).getmCloseableLayout());
                    }catch (Exception e) {
                        Logger2.log("Failed to record interstitial impression: " + e);
                    }
                }
            }, 50);
        }
    }

    /**
     * Finishes whichever instance getActivity returns, which is the most recently created one.
     */
    public void close() {
        Activity activity = YouDaoInterstitialActivity.getActivity();
        if(activity != null) {
            activity.finish();
        }
    }

    /**
     * Unregisters the receiver first, then finishes the activity, then destroys the loader.
     */
    public void destroy() {
        if (mBroadcastReceiver != null) {
            mBroadcastReceiver.unregister();
        }
        close();
        if (youdaoNative != null) {
            youdaoNative.destroy();
        }
    }

    /**
     * A missing or empty HTML body is replaced by "local:" plus the main image URL, which the
     * activity recognises by its prefix; for example an image URL "img.png" gives "local:img.png".
     */
    void onAdLoadSuccess(NativeResponse nativeResponse) {
        this.mNativeResponse = nativeResponse;
        String htmlData =  (String) mNativeResponse.getExtra(HTML_RESPONSE_BODY_KEY);
        if(TextUtils.isEmpty(htmlData)) {
            this.htmlData = "local:" + nativeResponse.getMainImageUrl();
        } else {
            this.htmlData = htmlData;
        }
        setmCurrentInterstitialState(InterstitialState.CUSTOM_EVENT_AD_READY);
        if (getmInterstitialAdListener() != null) {
            getmInterstitialAdListener().onInterstitialLoaded(this);
        }
    }

    /**
     * Only forwards the error; the ready state is left as it was.
     */
    void onAdLoadError(NativeErrorCode errorCode) {
        if (mInterstitialAdListener != null) {
            mInterstitialAdListener.onInterstitialFailed(this, errorCode);
        }
    }

    public InterstitialAdListener getmInterstitialAdListener() {
        return mInterstitialAdListener;
    }


    boolean isSplash() {
        return isSplash;
    }

    public boolean isClick() {
        return isClick;
    }

    void setmCurrentInterstitialState(InterstitialState mCurrentInterstitialState) {
        this.mCurrentInterstitialState = mCurrentInterstitialState;
    }

    /**
     * Passes a null view together with the current activity to the stored response.
     */
    void handleClick() {
        mNativeResponse.handleClick(null,YouDaoInterstitialActivity.getActivity());
    }

    /**
     * Ignored until a response has loaded.
     */
    void recordImpression(View view) {
        if(mNativeResponse != null) {
            mNativeResponse.recordImpression(view);
        }
    }

    /**
     * Applies only to loaders created by later load calls.
     */
    public void setmNativeIndividualDownloadOptions(NativeIndividualDownloadOptions nativeIndividualDownloadOptions) {
        this.mNativeIndividualDownloadOptions = nativeIndividualDownloadOptions;
    }
}
