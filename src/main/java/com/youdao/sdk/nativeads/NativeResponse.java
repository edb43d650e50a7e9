/*
 * Wraps one native ad's data (AdNativeData) with its tracking URLs and runs its display lifecycle.
 * Each of three constructors fills trackers, creative id, cost type, ad type and the
 * confirm-dialog setting from a different source: an HTTP response, the ad's own extras, or a map.
 * A host calls prepare to bind click listeners over a view tree, recordImpression or
 * recordImpression_stream to count a view, and clear or destroy when done. A click goes from
 * ViewClickListener through handleClick to recordClick, then launches an installed app, shows a
 * download confirmation dialog, or calls dealClick, which opens the destination or resolves it
 * through UrlResolutionTask and ClickResolutionCallback. The flags mRecordedImpression, mIsClicked
 * and mIsDestroyed gate repeat impressions, repeat click-tracker pings, and the click and
 * impression paths after destroy.
 */
package com.youdao.sdk.nativeads;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.youdao.sdk.common.NativeDownloadOptions;
import com.youdao.sdk.common.NativeIndividualDownloadOptions;
import com.youdao.sdk.common.YouDaoAd;
import com.youdao.sdk.common.YouDaoBrowser;
import com.youdao.sdk.common.YouDaoNativeBrowser;
import com.youdao.sdk.common.YouDaoWebView;
import com.youdao.sdk.other.AdResponseKey;
import com.youdao.sdk.other.MacroReplacer;
import com.youdao.sdk.other.ApkDownloadManager;
import com.youdao.sdk.other.DownloadOptions;
import com.youdao.sdk.other.ClickRecorder;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.AdNativeData;
import com.youdao.sdk.other.ImpressionTracker;
import com.youdao.sdk.other.ResolutionResult;
import com.youdao.sdk.other.VideoPreloader;
import com.youdao.sdk.other.NetworkMonitor;
import com.youdao.sdk.other.HttpAdResponse;
import com.youdao.sdk.other.HttpHelper;
import com.youdao.sdk.other.NetworkUtils2;
import com.youdao.sdk.other.AdUrlUtils;
import com.youdao.sdk.video.MediaView;
import com.youdao.sdk.video.NativeVideoAd;
import com.youdao.sdk.video.VideoEventBroadcastReceiver;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NativeResponse {

    /**
     * Stays null until checkAndInitVideo runs, so isVideo is false and prepare skips video setup
     * before then.
     */
    private NativeVideoAd videoAd;
    /**
     * Compared in handleClick: "00" opens the click at once, "01" asks only when not on Wi-Fi, and
     * any other value, this default included, shows the dialog. Two constructors overwrite it with
     * String.valueOf of an extra, which gives the text "null" when the extra is missing, and that
     * also leads to the dialog.
     */
    private String showConfirmDialog = "11";
    /**
     * Starts as the SDK-wide options and is replaced only by setNativeIndividualDownloadOptions;
     * it supplies the offline tip and every dialog text.
     */
    private DownloadOptions nativeIndividualDownloadOptions = YouDaoAd.getNativeDownloadOptions();
    /**
     * Maps each known response key to its enum constant and marks which keys a response must
     * carry.
     */
    enum TrackerField {
        IMPRESSION_TRACKER("imptracker", true),
        CLICK_TRACKER("clktracker", false),
        CLICK_TRACKERS("clktrackers", false),
        TITLE("title", false),
        TEXT("text", false),
        MAIN_IMAGE("mainimage", false),
        ICON_IMAGE("iconimage", false),
        CLICK_DESTINATION("clk", false),
        FALLBACK("fallback", false),
        CALL_TO_ACTION("ctatext", false),
        RENDER_NAME("styleName", false),
        STAR_RATING("starrating", false);

        /**
         * Filled by the static block below; only IMPRESSION_TRACKER is flagged required, so it
         * ends up holding that one key.
         */
        static final Set<String> requiredKeys = new HashSet<String>();
        final String name;
        final boolean required;

        static {
            // Enum static initializers run after every constant is constructed, so values() is
            // complete here and each required flag is already set.
            for (TrackerField trackerField : TrackerField.values()) {
                if (trackerField.required) {
                    requiredKeys.add(trackerField.name);
                }
            }
        }

        TrackerField(String name, boolean required) {
            this.name = name;
            this.required = required;
        }

        /**
         * Linear search by key; an unknown or null name returns null rather than throwing, so
         * callers must check the result.
         */
        static TrackerField from(String name) {
            for (TrackerField trackerField : TrackerField.values()) {
                if (trackerField.name.equals(name)) {
                    return trackerField;
                }
            }

            return null;
        }

    }

    private final String mAdUnitId;
    // Application context, kept apart from the context the response was created with.
    private Context mContext;
    /**
     * The context the response was built or last rebound with, which may be an Activity; toasts,
     * broadcasts and the confirmation dialog use it, while trackers and activity launches use
     * mContext.
     */
    private Context selfContext;
    private final AdNativeData mNativeAd;
    private boolean mIsClicked;
    private boolean mIsDestroyed;
    private boolean mRecordedImpression;

    private YouDaoNative.YouDaoNativeEventListener mYouDaoNativeEventListener;
    private YouDaoNative.YouDaoConfirmDialogClickListener mYouDaoConfirmDialogClickListener;

    /**
     * Impression URLs coming from the response itself; getImpressionTrackers merges them with the
     * ad's own set.
     */
    private final Set<String> mYoudaoImpressionTrackers;
    /**
     * Single click URL from the response; getClickTrackers folds it into mYoudaoClickTrackers, and
     * getYouDaoBid reads its bid.
     */
    private final String mYoudaoClickTracker;
    private final Set<String> mYoudaoClickTrackers;
    private String adType = "0";
    private String creativeId;
    private long timeOut = 0;
    /**
     * Set when an impression is counted; stays 0 until then, so the imprCT value in click URLs is
     * the full current epoch time in milliseconds if a click comes first.
     */
    private long recordImpressionTime;
    private String adPackageName = "";
    /**
     * Filled only by ClickResolutionCallback.onSuccess with the resolved URL; null until a click
     * has been resolved.
     */
    private String destUrl;

    private String costType;

    /**
     * Builds from an HTTP ad response: trackers, creative id, cost type and timeout come from its
     * values, while ad type, package name and dialog setting come from the ad's extras.
     */
    public NativeResponse(Context context,
                          HttpAdResponse adResponse, String mAdUnitId,
                          AdNativeData nativeAd,
                          YouDaoNative.YouDaoNativeEventListener youDaoNativeEventListener, YouDaoNative.YouDaoConfirmDialogClickListener youDaoConfirmDialogClickListener) {
        mContext = context.getApplicationContext();
        this.mAdUnitId = mAdUnitId;
        this.selfContext = context;
        mYouDaoNativeEventListener = youDaoNativeEventListener;
        mYouDaoConfirmDialogClickListener = youDaoConfirmDialogClickListener;
        mNativeAd = nativeAd;

        mYoudaoImpressionTrackers = new HashSet<String>();
        // The set starts with exactly one entry, which can be null if the response has no
        // impression URL.
        mYoudaoImpressionTrackers.add(adResponse.getValue(AdResponseKey.IMPRESSION_URL));
        mYoudaoClickTracker = adResponse.getValue(AdResponseKey.CLICKTHROUGH_URL);
        mYoudaoClickTrackers = mNativeAd.getClickTrackers();
        this.creativeId = adResponse.getValue(AdResponseKey.X_CREATIVE_ID);
        this.costType = adResponse.getValue(AdResponseKey.COST_TYPE);
        this.adType = String.valueOf(this.getExtra("ydAdType"));
        String time = adResponse.getValue(AdResponseKey.AD_TIMEOUT);
        // A missing timeout or the literal text "null" keeps timeOut at 0; any other non-numeric
        // text makes Long.parseLong throw NumberFormatException out of the constructor.
        if(!TextUtils.isEmpty(time) && !"null".equals(time)) {
            timeOut = Long.parseLong(time);
        }
        adPackageName = String.valueOf(this.getExtra("packageName"));
        showConfirmDialog = String.valueOf(this.getExtra("showConfirmDialog"));
    }

    /**
     * Takes every value from the ad's own data and extras; ad type stays "0", timeout stays 0,
     * package name stays empty and the dialog setting keeps its default here.
     */
    public NativeResponse(Context context, String mAdUnitId, AdNativeData nativeAd,
            YouDaoNative.YouDaoNativeEventListener youDaoNativeEventListener, HttpAdResponse adResponse, boolean isTMax,
                          YouDaoNative.YouDaoConfirmDialogClickListener youDaoConfirmDialogClickListener) {
        mContext = context.getApplicationContext();
        this.mAdUnitId = mAdUnitId;
        this.selfContext = context;
        mYouDaoNativeEventListener = youDaoNativeEventListener;
        mYouDaoConfirmDialogClickListener = youDaoConfirmDialogClickListener;
        mNativeAd = nativeAd;

        mYoudaoImpressionTrackers = mNativeAd.getImpressionTrackers();
        mYoudaoClickTracker = (String) mNativeAd.getExtra(TrackerField.CLICK_TRACKER.name);
        mYoudaoClickTrackers = mNativeAd.getClickTrackers();
        creativeId = String.valueOf(getExtra("creativeid"));
        // String.valueOf turns a missing extra into the text "null", so isBrand is false in that
        // case.
        costType = String.valueOf(getExtra(AdResponseKey.COST_TYPE.getKey()));
    }

    /**
     * Takes trackers from a caller-built map; the casts are unchecked, so the map must hold a
     * Set<String> under the impression and click-trackers keys and a String under the
     * click-through key.
     */
    public NativeResponse(Context context, String mAdUnitId, AdNativeData nativeAd,
            YouDaoNative.YouDaoNativeEventListener youDaoNativeEventListener, Map<String,Object> adMap,
                          YouDaoNative.YouDaoConfirmDialogClickListener youDaoConfirmDialogClickListener) {
        mContext = context.getApplicationContext();
        this.mAdUnitId = mAdUnitId;
        this.selfContext = context;
        mYouDaoNativeEventListener = youDaoNativeEventListener;
        mYouDaoConfirmDialogClickListener = youDaoConfirmDialogClickListener;
        mNativeAd = nativeAd;

        mYoudaoImpressionTrackers = (Set<String>) adMap.get(AdResponseKey.IMPRESSION_URL.getKey());
        mYoudaoClickTracker = (String) adMap.get(AdResponseKey.CLICKTHROUGH_URL.getKey());
        mYoudaoClickTrackers = (Set<String>) adMap.get(TrackerField.CLICK_TRACKERS.name);
        adType = String.valueOf(this.getExtra("ydAdType"));
        creativeId = String.valueOf(getExtra("creativeid"));
        costType = String.valueOf(getExtra(AdResponseKey.COST_TYPE.getKey()));
        // A missing extra becomes "null" through String.valueOf and is skipped by the check below;
        // other non-numeric text throws NumberFormatException.
        String time = String.valueOf(getExtra(AdResponseKey.AD_TIMEOUT.getKey()));
        if(!TextUtils.isEmpty(time) && !"null".equals(time)) {
            timeOut = Long.parseLong(time);
        }
        showConfirmDialog = String.valueOf(this.getExtra("showConfirmDialog"));
        adPackageName = String.valueOf(this.getExtra("packageName"));
    }

    public String getAdType() {
        return adType;
    }

    /**
     * Creates the video ad and starts preloading. When both the end-card HTML and the end-card URL
     * are blank, whitespace-only included, it broadcasts an end-card failure on selfContext; it
     * then preloads only if the video URL is non-blank and otherwise broadcasts a video-URL
     * failure, so a single call can send both failures.
     */
    public void checkAndInitVideo() {
        String videoUrl = (String)this.getExtra("videourl");
        String endCardHtml = (String)this.getExtra("endcardhtml");
        String endCardUrl = (String)this.getExtra("endcardurl");

        // Created before the checks so videoAd is non-null even when preloading fails.
        this.videoAd = new NativeVideoAd(this, mNativeAd.getClickDestinationUrl());

        if(TextUtils.isEmpty(endCardHtml) || TextUtils.isEmpty(endCardHtml.trim())) {
            if (TextUtils.isEmpty(endCardUrl) || TextUtils.isEmpty(endCardUrl.trim())) {
                VideoEventBroadcastReceiver.broadcastAction(selfContext, "com.youdao.action.video.preload.fail", NativeErrorCode.ERROR_ENDCARD_NULL.getCode());
            }
        }

        if(!TextUtils.isEmpty(videoUrl) && !TextUtils.isEmpty(videoUrl.trim())) {
            VideoPreloader.preload(videoAd, mContext);
        } else {
            VideoEventBroadcastReceiver.broadcastAction(selfContext, "com.youdao.action.video.preload.fail", NativeErrorCode.ERROR_VIDEO_URL_NULL.getCode());
        }
    }

    public NativeVideoAd getVideoAd() {
        return this.videoAd;
    }

    /**
     * Needs both an initialized videoAd and that object's own answer for the given view.
     */
    public boolean isVideo(View adView) {
        return videoAd != null && videoAd.isVideo(adView);
    }

    @Override
    public String toString() {
        // Debug dump keyed by the TrackerField names. Its click-trackers entry calls
        // getClickTrackers, which also adds the single click tracker to the set.
        StringBuilder stringBuilder = new StringBuilder("\n");
        stringBuilder.append(TrackerField.TITLE.name).append(":").append(getTitle()).append("\n");
        stringBuilder.append(TrackerField.TEXT.name).append(":").append(getText()).append("\n");
        stringBuilder.append(TrackerField.ICON_IMAGE.name).append(":").append(getIconImageUrl()).append("\n");
        stringBuilder.append(TrackerField.MAIN_IMAGE.name).append(":").append(getMainImageUrl()).append("\n");
        stringBuilder.append(TrackerField.STAR_RATING.name).append(":").append(getStarRating()).append("\n");
        stringBuilder.append(TrackerField.RENDER_NAME.name).append(":").append(getRenderName()).append("\n");
        stringBuilder.append(TrackerField.IMPRESSION_TRACKER.name).append(":").append(getImpressionTrackers()).append("\n");

        stringBuilder.append(TrackerField.CLICK_TRACKER.name).append(":").append(mYoudaoClickTracker).append("\n");
        stringBuilder.append(TrackerField.CLICK_TRACKERS.name).append(":").append(getClickTrackers()).append("\n");
        stringBuilder.append(TrackerField.CLICK_DESTINATION.name).append(":").append(getClickDestinationUrl()).append("\n");
        stringBuilder.append(TrackerField.CALL_TO_ACTION.name).append(":")
                .append(getCallToAction()).append("\n");
        stringBuilder.append("recordedImpression")
                     .append(":").append(mRecordedImpression)
                     .append("\n");

        stringBuilder.append("extras").append(":").append(getExtras());

        return stringBuilder.toString();
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public String getMainImageUrl() {
        return mNativeAd.getMainImageUrl();
    }

    public String getIconImageUrl() {
        return mNativeAd.getIconImageUrl();
    }

    /**
     * Returns the ad's destination URL and, only when the SDK browser is not used for landing
     * pages and the URL is not an APK download, appends the bid parameter. For "a.html" the result
     * is "a.html?" + YOUDAO_BID + bid; for "a.html?x=1" it is "a.html?x=1&" + YOUDAO_BID + bid;
     * for "a.html?x=1&" no extra "&" is added. With no click tracker the bid is empty, so only the
     * parameter name is appended.
     */
    public String getClickDestinationUrl() {
        String url = mNativeAd.getClickDestinationUrl();
        if(!YouDaoAd.getYouDaoOptions().isSdkBrowserOpenLandpageEnabled() && !isDownloadApk()) {
            if (url.contains("?")) {
                if(url.endsWith("&")) {
                    url = url + YouDaoWebView.YOUDAO_BID + getYouDaoBid();
                } else {
                    url = url + "&" + YouDaoWebView.YOUDAO_BID + getYouDaoBid();
                }
            } else {
                url = url + "?" + YouDaoWebView.YOUDAO_BID + getYouDaoBid();
            }
        }
        return url;
    }

    /**
     * Unmodified destination URL; isDownloadApk uses it so the check is not affected by the
     * appended bid.
     */
    String getRealClickDestinationUrl() {
        return mNativeAd.getClickDestinationUrl();
    }

    public String getRenderName() {
        return mNativeAd.getRenderName();
    }

    /**
     * The call to action of a native ad indicates to the user what action taking when clicked.
     *
     * @return a call to action for this native ad.
     */
    public String getCallToAction() {
        return mNativeAd.getCallToAction();
    }

    /**
     * Returns the title of the native ad.
     *
     * @return the title to show the user.
     */
    public String getTitle() {
        return mNativeAd.getTitle();
    }

    /**
     * Fallback chain: the "appName" extra, then the title, then a fixed label, so it never returns
     * empty.
     */
    public String getDownloadTitle() {
        String title = (String) mNativeAd.getExtra("appName");
        if(TextUtils.isEmpty(title)) {
            title = mNativeAd.getTitle();
        }
        if(TextUtils.isEmpty(title)) {
            title = "推广";
        }
        return title;
    }

    public String getText() {
        return mNativeAd.getText();
    }

    /**
     * Returns URLs that should be pinged when a {@code NativeAd} should count an impression.
     *
     * @return URLs to ping that track this ad's impressions.
     */
    public List<String> getImpressionTrackers() {
        // Merges the response URLs with the ad's own URLs; the HashSet drops duplicates, so list
        // order is not fixed.
        final Set<String> trackers = new HashSet<String>();
        trackers.addAll(mYoudaoImpressionTrackers);
        trackers.addAll(mNativeAd.getImpressionTrackers());

        return new ArrayList<String>(trackers);
    }

    /**
     * Returns URLs that should be pinged when a {@code NativeAd} should count a click.
     *
     * @return URLs to ping that track this ad's clicks.
     */
    public List<String> getClickTrackers() {
        // The literal texts "null" and "NULL" are skipped as well as empty, since some
        // constructors produce such values; the tracker is added to the field's set, and because
        // it is a Set, repeat calls do not duplicate it.
        if (!TextUtils.isEmpty(mYoudaoClickTracker)
            && !"null".equals(mYoudaoClickTracker)
            && !"NULL".equals(mYoudaoClickTracker)) {
            mYoudaoClickTrackers.add(mYoudaoClickTracker);
        }
        return new ArrayList<String>(mYoudaoClickTrackers);
    }

    String getClickTracker() {
        return this.mYoudaoClickTracker;
    }

    /**
     * If available, returns the star rating of a native ad.
     *
     * @return the star rating of the native ad.
     */
    public Double getStarRating() {
        return mNativeAd.getStarRating();
    }

    public int getImpressionMinTimeViewed() {
        return mNativeAd.getImpressionMinTimeViewed();
    }

    public int getImpressionMinPercentageViewed() {
        return mNativeAd.getImpressionMinPercentageViewed();
    }

    @Deprecated
    public String getSubtitle() {
        return mNativeAd.getText();
    }

    public Object getExtra(String key) {
        return mNativeAd.getExtra(key);
    }

    public Map<String, Object> getExtras() {
        return mNativeAd.getExtras();
    }

    @Deprecated
    YouDaoNative.YouDaoNativeEventListener getYouDaoNativeEventListener() {
        return mYouDaoNativeEventListener;
    }

    @Deprecated
    void setRecordedImpression(final boolean recordedImpression) {
        mRecordedImpression = recordedImpression;
    }

    public boolean isOverridingImpressionTracker() {
        return mNativeAd.isOverridingImpressionTracker();
    }

    public boolean isOverridingClickTracker() {
        return mNativeAd.isOverridingClickTracker();
    }

    public String getCreativeId() {
        return creativeId;
    }

    public void setCreativeId(String creativeId) {
        this.creativeId = creativeId;
    }

    /**
     * A null argument is ignored and the current options stay; a non-null one is initialized with
     * this response and the app context before it replaces them.
     */
    public void setNativeIndividualDownloadOptions(NativeIndividualDownloadOptions nativeIndividualDownloadOptions) {
        if (nativeIndividualDownloadOptions != null) {
            nativeIndividualDownloadOptions.init(this, mContext);
            this.nativeIndividualDownloadOptions = nativeIndividualDownloadOptions;
        }
    }

    public DownloadOptions getIDownloadOptions() {
        return nativeIndividualDownloadOptions;
    }

    /**
     * Prepares the view like {@link #prepare(View)}, but without binding click listeners.
     */
    public void prepare_withNoBindClick(final View view) {
        if(!isDestroyed()) {
            if (videoAd != null) {
                videoAd.prepare(view);
            }
            mNativeAd.prepare(view);
        }
    }

    /**
     * Binds ViewClickListener over the whole view tree unless the ad overrides click tracking,
     * then prepares video (if any) and the ad on the same view. A failure to bind is logged, and
     * the rest of the preparation still runs.
     */
    public void prepare(final View view) {
        if(!isDestroyed()) {
            if (!isOverridingClickTracker()) {
                try {
                    setOnClickListener(view, new ViewClickListener());
                } catch (Exception e) {
                    Logger2.error("set onClickListener to view failed", e);
                }
            }
            if (videoAd != null) {
                videoAd.prepare(view);
            }
            mNativeAd.prepare(view);
        }
    }

    /**
     * A null view only shows a long toast. Brand ads report on every call through brandImpression.
     * Other ads hand the view to ImpressionTracker only until an impression is recorded, while not
     * destroyed and not overriding impression tracking; removeView is called before addView so the
     * view is registered again with this response.
     */
    public void recordImpression(View convertView) {
        if(convertView == null) {
            Toast.makeText(selfContext, "The parameter view of recordImpression method can not be null", Toast.LENGTH_LONG).show();
            return;
        }
        if (isBrand()) {
            brandImpression(convertView);
        } else if(!getRecordedImpression() && !isDestroyed() && !isOverridingImpressionTracker()) {
            ImpressionTracker.removeView(selfContext, convertView);
            ImpressionTracker.addView(selfContext, convertView, this);
        }
    }

    /**
     * Counts the impression once: the flag is set first, each merged tracker URL is pinged with
     * the app context, the ad is told, the time is stored for later imprCT values, and the
     * listener is notified.
     */
    public void realRecordImpression(final View convertView) {
        if(!getRecordedImpression() && !isDestroyed() && !isOverridingImpressionTracker()) {
            mRecordedImpression = true;
            List<String> impressionTrackerUrls = getImpressionTrackers();
            for (String trackerUrl : impressionTrackerUrls) {
                HttpHelper.trackUrl(trackerUrl, mContext);
            }

            mNativeAd.recordImpression();
            this.recordImpressionTime = System.currentTimeMillis();
            mYouDaoNativeEventListener.onNativeImpression(convertView, this);
        }
    }

    /**
     * Counts at once without ImpressionTracker; brand ads go through brandImpression, the rest
     * through realRecordImpression with its once-only guard.
     */
    public void recordImpression_stream(final View convertView) {
        if (isBrand()) {
            brandImpression(convertView);
        } else {
            realRecordImpression(convertView);
        }
    }

    /**
     * Marks the impression and notifies without pinging tracker URLs or storing the impression
     * time; returns true only the first time, before destroy.
     */
    boolean tryRecordImpression(final View convertView) {
        if (!getRecordedImpression() && !isDestroyed()) {
            mNativeAd.recordImpression();
            mRecordedImpression = true;
            mYouDaoNativeEventListener.onNativeImpression(convertView, this);
            return true;
        }
        return false;
    }

    /**
     * Brand ads go to brandClick. For other ads, tracker URLs with imprCT are pinged only on the
     * first click and only when the ad does not override click tracking, since mIsClicked is set
     * after; the ad's click handling and the listener run on every click. Errors while pinging are
     * logged and do not stop the click.
     */
    public void recordClick(final View view) {
        if (!isDestroyed()) {
            if (isBrand()) {
                brandClick(view);
            } else {
                if (! YouDaoAd.getYouDaoOptions().isSdkBrowserOpenLandpageEnabled()) {
                    ClickRecorder.getInstance().record(this);
                }
                if (!isClicked() && !isOverridingClickTracker()) {
                    try {
                        List<String> clickTrackerUrls = this.getClickTrackerUrls();
                        for(String urlItem : clickTrackerUrls) {
                            HttpHelper.trackUrl(urlItem, mContext);
                        }

                    } catch (Exception e) {
                        Logger2.error("Failed to report ClickTracker to server", e);
                    }
                }

                mNativeAd.handleClick(view);
                mIsClicked = true;
                mYouDaoNativeEventListener.onNativeClick(view, this);
            }
        }
    }

    /**
     * Empty when there is no click tracker; otherwise AdUrlUtils extracts the bid from that URL.
     */
    public String getYouDaoBid() {
        if(TextUtils.isEmpty(mYoudaoClickTracker)) {
            return "";
        }
        return AdUrlUtils.getBid(mYoudaoClickTracker);
    }

    /**
     * Always joins with "&", so it expects the click tracker to already carry a query; a null
     * tracker makes the StringBuilder constructor throw.
     */
    public String getClickTrackerUrl() {
        StringBuilder sb = new StringBuilder(mYoudaoClickTracker);
        long clickTime = System.currentTimeMillis();
        sb.append("&imprCT=").append(clickTime - this.recordImpressionTime);
        return sb.toString();
    }

    /**
     * Adds the milliseconds since the impression to each click tracker, choosing the separator
     * from the URL. With an impression at 1000 and a click at 3500: "t?x=1" gives
     * "t?x=1&imprCT=2500", "t?x=1&" gives "t?x=1&imprCT=2500", and "t" gives "t?imprCT=2500". One
     * clickTime is read before the loop, so every URL carries the same value.
     */
    public List<String> getClickTrackerUrls() {
        List<String> clickTrackerUrls = this.getClickTrackers();
        List<String> resultList = new ArrayList<String>();
        long clickTime = System.currentTimeMillis();
        for(String url : clickTrackerUrls) {
            if(url.contains("?")) {
                if (url.endsWith("&")) {
                    resultList.add(url + "imprCT=" + (clickTime - this.recordImpressionTime));
                } else {
                    resultList.add(url + "&imprCT=" + (clickTime - this.recordImpressionTime));
                }
            } else {
                resultList.add(url + "?imprCT=" + (clickTime - this.recordImpressionTime));
            }

        }
        return resultList;
    }

    private void dealClick(final View view) {
        openClickDestinationUrl(view);
    }

    /**
     * Passes a null listener to remove the bound click handlers from the tree; this runs even
     * after destroy.
     */
    public void clear(final View view) {
        if (!isOverridingClickTracker()) {
            setOnClickListener(view, null);
        }
        mNativeAd.clear(view);
    }

    /**
     * Runs once: the listener is swapped for the empty listener so later callbacks reach nobody,
     * and the ad is destroyed before the flag is set.
     */
    public void destroy() {
        if(!isDestroyed()) {
            mYouDaoNativeEventListener = YouDaoNative.EMPTY_EVENT_LISTENER;
            mNativeAd.destroy();
            mIsDestroyed = true;
        }
    }

    /**
     * Retrieves the main image for this native ad, and hands it to the ImageViewService to load
     * into the ImageView.
     *
     * @param imageView the ImageView to be loaded.
     */
    public void loadMainImage(ImageView imageView) {
        loadImageView(getMainImageUrl(), imageView);
    }

    /**
     * Retrieves the icon image for this native ad, and hands it to the ImageViewService to load
     * into the ImageView.
     *
     * @param imageView the ImageView to be loaded.
     */
    public void loadIconImage(ImageView imageView) {
        loadImageView(getIconImageUrl(), imageView);
    }

    /**
     * Retrieves the extrasImage for this native ad, and hands it to the ImageViewService to load
     * into the ImageView.
     *
     * @param imagViewKey the key corresponds to the extrasImage.
     * @param imageView   the ImageView to be loaded.
     */
    public void loadExtrasImage(String imagViewKey, ImageView imageView) {
        // Only String extras are loaded; a missing key or another type leaves the ImageView
        // untouched.
        Object extrasObject = getExtra(imagViewKey);
        if (extrasObject != null && extrasObject instanceof String) {
            String extrasIamgeUrl = (String) extrasObject;
            loadImageView(extrasIamgeUrl, imageView);
        }
    }

    /**
     * Rebinds both contexts, so later dialogs, toasts and broadcasts use the new one.
     */
    public void bindContext(Context context) {
        this.selfContext = context;
        mContext = context.getApplicationContext();
    }

    public boolean getRecordedImpression() {
        return mRecordedImpression;
    }

    public String getDestUrl() {
        return this.destUrl;
    }

    private void setDestUrl(String destUrl) {
        this.destUrl = destUrl;
    }

    public boolean isClicked() {
        return mIsClicked;
    }

    public boolean isDestroyed() {
        return mIsDestroyed;
    }

    private void loadImageView(String imageUrl, ImageView imageView) {
        ImageViewService.loadImageView(imageUrl, imageView);
    }

    /**
     * Chooses how to open the destination, in order: a video view uses the video ad; a download
     * detail link opens the native browser after handing the URL to the download manager; a deep
     * link that some app can handle is started only when opening other apps is enabled, and
     * otherwise nothing opens; with the SDK browser enabled, quick mode opens non-APK pages
     * directly; every other case resolves the URL asynchronously.
     */
    private void openClickDestinationUrl(final View convertView) {
        String url = getClickDestinationUrl();
        if(url != null) {
            // The callback gets a single-URL iterator, and the next line takes that URL, so
            // onSuccess sees no further URLs to chain.
            final ClickResolutionCallback clickResolutionCallback = new ClickResolutionCallback(mContext, Arrays.asList(url).iterator(), null, this);

            String currentUrl = clickResolutionCallback.urlIterator.next();
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentUrl));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            if (isVideo(convertView)) {
                videoAd.handleClick(mContext, this, convertView);
            } else if(isDownloadApkDetailLink()) {
                ApkDownloadManager.getInstance().handleDetailLink(mContext, currentUrl, this);
                YouDaoNativeBrowser.open(mContext, currentUrl, this);
            } else if(AdUrlUtils.isDeepLink(currentUrl)
                    && AdUrlUtils.canHandleIntent(mContext, intent)) {
                if (YouDaoAd.getYouDaoOptions().isSdkOpenOtherApkEnabled()) {
                    mContext.startActivity(intent);
                }
            } else if(YouDaoAd.getYouDaoOptions().isSdkBrowserOpenLandpageEnabled()) {
                if(YouDaoAd.getYouDaoOptions().isOpenLandPageViewinQuickMode() && !isDownloadApk()) {
                    YouDaoBrowser.open(mContext, currentUrl, this);
                } else {
                    UrlResolutionTask.getResolvedUrl(currentUrl, clickResolutionCallback);
                }
            } else {
                UrlResolutionTask.getResolvedUrl(currentUrl, clickResolutionCallback);
            }
        }
    }

    /**
     * Recurses depth-first through ViewGroups; a null listener clears the ones set earlier.
     */
    private void setOnClickListener(final View view, final View.OnClickListener onClickListener) {
        // A MediaView and its children do not get the click listener.
        if (!(view instanceof MediaView)) {
            view.setOnClickListener(onClickListener);
        }

        if (view instanceof ViewGroup) {
            final ViewGroup viewGroup = (ViewGroup) view;
            if (view instanceof MediaView) {
                return;
            }

            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                final View childView = viewGroup.getChildAt(i);
                setOnClickListener(childView, onClickListener);
            }
        }
    }

    class ViewClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            handleClick(view);
        }
    }

    /**
     * Checks the URL that may carry the appended bid, unlike isDownloadApk, which checks the raw
     * URL.
     */
    public boolean isDownloadApkDetailLink() {
        return AdUrlUtils.isDownloadApkDetailLink(getClickDestinationUrl(), this.adType);
    }

    public boolean isDownloadApk() {
        return AdUrlUtils.isDownloadApk(getRealClickDestinationUrl(), this.adType);
    }

    public boolean isDownloadApkLandpageLink() {
        return AdUrlUtils.isDownloadApkLandpageLink(this.adType);
    }

    /**
     * Entry point for a click on a bound view. Without network, a non-brand ad only shows the
     * offline tip. An ad that overrides click tracking stops here, before any click is recorded.
     * Otherwise the click is recorded, and then a non-APK ad opens its destination, an installed
     * app is launched by package name, and an uninstalled app is opened directly or after the
     * confirmation dialog, depending on the options and showConfirmDialog.
     */
    public void handleClick(final View view) {
        if (isDestroyed()) {
            return;
        }

        if (!NetworkUtils2.isNetworkAvailable(mContext) && !isBrand()) {
            Toast.makeText(mContext, nativeIndividualDownloadOptions.getNetworkOutTip(), 1000).show();
        } else {
            if (isOverridingClickTracker()) {
                return;
            }

            recordClick(view);

            if (! this.isDownloadApk()) {
                dealClick(view);
            } else {
                if (MacroReplacer.isAppInstalled(this.adPackageName, this.mContext)) {
                    // getLaunchIntentForPackage returns null for a package without a launcher
                    // activity, and starting a null intent throws.
                    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(this.adPackageName);
                    mContext.startActivity(intent);
                } else {
                    if (! nativeIndividualDownloadOptions.isConfirmDialogEnabled()) {
                        dealClick(view);
                    } else {
                        if ("00".equals(this.showConfirmDialog)) {
                            dealClick(view);
                        } else if ("01".equals(this.showConfirmDialog)) {
                            NetworkMonitor.NetworkType currentNetworkType = NetworkMonitor.getInstance(this.mContext).getNetworkType();
                            if (NetworkMonitor.NetworkType.WIFI == currentNetworkType) {
                                dealClick(view);
                            } else {
                                showDialogClick(view, this.selfContext, false);
                            }
                        } else {
                            showDialogClick(view, this.selfContext, false);
                        }
                    }
                }
            }
        }
    }

    // 回调插屏方法
    void handleClick(final View view, Context context) {
        if (isDestroyed()) {
            return;
        }

        if (!NetworkUtils2.isNetworkAvailable(mContext) && !isBrand()) {
            Toast.makeText(mContext, nativeIndividualDownloadOptions.getNetworkOutTip(), 1000).show();
        } else {
            if (isOverridingClickTracker()) {
                return;
            }

            recordClick(view);

            if (! this.isDownloadApk()) {
                dealClick(view);
            } else {
                if (MacroReplacer.isAppInstalled(this.adPackageName, this.mContext)) {
                    Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(this.adPackageName);
                    mContext.startActivity(intent);
                } else {
                    if (! nativeIndividualDownloadOptions.isConfirmDialogEnabled()) {
                        dealClick(view);
                    } else {
                        if ("00".equals(this.showConfirmDialog)) {
                            dealClick(view);
                        } else if ("01".equals(this.showConfirmDialog)) {
                            NetworkMonitor.NetworkType currentNetworkType = NetworkMonitor.getInstance(this.mContext).getNetworkType();
                            if (NetworkMonitor.NetworkType.WIFI == currentNetworkType) {
                                dealClick(view);
                            } else {
                                showDialogClick(view, context, true);
                            }
                        } else {
                            showDialogClick(view, context, true);
                        }
                    }
                }
            }
        }
    }

    public String getShowConfirmDialog() {
        return showConfirmDialog;
    }

    public String getCostType() {
        return costType;
    }

    /**
     * Exact, case-sensitive match; a null cost type or the text "null" gives false.
     */
    public boolean isBrand() {
        return "BRAND".equals(costType);
    }

    public long getTimeOut() {
        return timeOut;
    }

    /**
     * Reports the click trackers through BrandTrackerMgr on every call, without imprCT and without
     * setting mIsClicked, then runs the ad's click handling and the listener.
     */
    void brandClick(final View view) {
        if (!isDestroyed() && !isOverridingClickTracker()) {
            BrandTrackerMgr.getInstance().brandRecordClick(getClickTrackers(), mContext);

            if (! YouDaoAd.getYouDaoOptions().isSdkBrowserOpenLandpageEnabled()) {
                ClickRecorder.getInstance().record(this);
            }
            mNativeAd.handleClick(view);
            mYouDaoNativeEventListener.onNativeClick(view, this);
        }
    }

    /**
     * Does not set mRecordedImpression, so each call reports again through BrandTrackerMgr; it
     * still stores the impression time that click URLs use.
     */
    void brandImpression(final View convertView) {
        if(!isDestroyed() && !isOverridingImpressionTracker()) {
            BrandTrackerMgr.getInstance().brandRecordImpression(this, mContext);

            mNativeAd.recordImpression();
            this.recordImpressionTime = System.currentTimeMillis();
            mYouDaoNativeEventListener.onNativeImpression(convertView, this);
        }
    }

    /**
     * Builds the download confirmation. The message comes from the individual options' own text,
     * or else from the global options' tip listener, which assumes the options are
     * NativeDownloadOptions. Only the positive button opens the destination; both buttons
     * broadcast when asked to and notify the confirm-dialog listener if one was given.
     */
    private void showDialogClick(final View view, final Context context, final boolean broadcast) {
        AlertDialog.Builder normalDiaolog = new AlertDialog.Builder(context);
        normalDiaolog.setTitle(nativeIndividualDownloadOptions.getTitle());
        normalDiaolog.setMessage(nativeIndividualDownloadOptions instanceof NativeIndividualDownloadOptions ? ((NativeIndividualDownloadOptions) nativeIndividualDownloadOptions).getMessage()
                                : ((NativeDownloadOptions) nativeIndividualDownloadOptions).getTipListener().getText(this, mContext));
        normalDiaolog.setPositiveButton(nativeIndividualDownloadOptions.getOkText(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dealClick(view);
                if (broadcast) {
                    InterstitialForwardingBroadcastReceiver.broadcastAction(context, "com.youdao.action.confirmDialog.clicked");
                }
                if (mYouDaoConfirmDialogClickListener != null) {
                    mYouDaoConfirmDialogClickListener.onPositiveButtonClick(NativeResponse.this);
                }
            }
        });

        normalDiaolog.setNegativeButton(nativeIndividualDownloadOptions.getCancelText(),
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    if (broadcast) {
                        InterstitialForwardingBroadcastReceiver.broadcastAction(context, "com.youdao.action.confirmDialog.clicked");
                    }
                    if (mYouDaoConfirmDialogClickListener != null) {
                        mYouDaoConfirmDialogClickListener.onNegativeButtonClick(NativeResponse.this);
                    }
                }
            });
        normalDiaolog.create() .show();
    }

    /**
     * Receives the outcome of an async URL resolution and decides what to do with the final URL;
     * it holds the response so it can record the destination and start downloads for it.
     */
    static class ClickResolutionCallback implements UrlResolutionTask.Listener {
        private NativeResponse response;
        private final Context appContext;
        private final Iterator<String> urlIterator;
        /**
         * Wraps the result passed in, which openClickDestinationUrl passes as null.
         */
        private final SoftReference<ResolutionResult> resultRef;

        public ClickResolutionCallback(final Context context,
                                       final Iterator<String> urls,
                                       final ResolutionResult result,
                                       NativeResponse response) {
            appContext = context.getApplicationContext();
            urlIterator = urls;
            resultRef = new SoftReference<ResolutionResult>(result);
            this.response = response;
        }

        /**
         * Records the resolved URL on the response first. A deep link some app can handle is
         * started if opening other apps is enabled. Otherwise the next queued URL is resolved, or,
         * with none left, the content type decides: an APK download when downloads are enabled, a
         * detail link opened in the native browser, or else the SDK browser when it is enabled; in
         * any other case nothing opens.
         */
        @Override
        public void onSuccess(String str, String contentType) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
            intent.setData(Uri.parse(str));
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            this.response.setDestUrl(str);
            if (AdUrlUtils.isDeepLink(str)
                    && AdUrlUtils.canHandleIntent(appContext, intent)) {
                if (YouDaoAd.getYouDaoOptions().isSdkOpenOtherApkEnabled()) {
                    appContext.startActivity(intent);
                }
            } else {
                if (urlIterator.hasNext()) {
                    String currentUrl = urlIterator.next();
                    UrlResolutionTask.getResolvedUrl(currentUrl, this);
                } else if (AdUrlUtils.isDownloadApk(contentType, response.adType)) {
                    if (YouDaoAd.getYouDaoOptions().isSdkDownloadApkEnabled()) {
                        Log.i("NativeResponse", "begin download apk...:" + str);
                        ApkDownloadManager.getInstance().downloadApk(appContext, str, response);
                    }
                } else if (AdUrlUtils.isDownloadApkDetailLink(contentType, response.adType)) {
                    Log.i("NativeResponse", "begin download apk detail...:" + str);
                    ApkDownloadManager.getInstance().handleDetailLink(appContext, str, response);
                    YouDaoNativeBrowser.open(appContext, str, response);
                } else if(YouDaoAd.getYouDaoOptions().isSdkBrowserOpenLandpageEnabled()) {
                    YouDaoBrowser.open(appContext, str, response);
                }
            }
        }

        @Override
        public void onFailure() {
            Logger2.error("Failed to resolve URL for click............");
        }
    }
}
