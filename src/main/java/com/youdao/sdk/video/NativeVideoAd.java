/*
 * Turns a NativeResponse's video extras into a playable ad with event tracking. Construction reads
 * the video URL, the end-card HTML and URL, and several JSON tracker lists into one URL set per
 * event, then parses an integer flag value that later seeds the default playback strategy. Each
 * package-private record method copies the matching set and fires every URL through
 * HttpHelper.fireTracker. Callback and error trackers first swap the user id or error code into a
 * placeholder. Play-percentage trackers are keyed by checkpoint and skipped when the same
 * checkpoint repeats. handleClick does nothing until prepare has stored a live view.
 */
package com.youdao.sdk.video;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.youdao.sdk.common.YouDaoAd;
import com.youdao.sdk.common.YouDaoBrowser;
import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.sdk.nativeads.VideoAdRenderer;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.DefaultVideoStrategy;
import com.youdao.sdk.other.HttpHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeVideoAd {
	
	private NativeResponse nativeResponse;

	private String videoUrl;

    /**
     * Set to 161 in the constructor and replaced only when the videoflags extra parses as an int;
     * getStrategy hands it to DefaultVideoStrategy.
     */
    private int videoFlags;

    public static final String VIDEO_CALL_BACK_TRACKERS = "callbacktrackers";
    public static final String VIDEO_PLAY_TRACKERS = "playtrackers";
    public static final String VIDEO_PRELOAD = "prefetch";
    public static final String VIDEO_PLAY_PERCENTAGE_TRACKERS = "playpercentage";
    public static final String VIDEO_ERROR = "error";
    public static final String VIDEO_URL_KEY = "videourl";
    public static final String VIDEO_FLAGS_KEY = "videoflags";
    public static final String VIDEO_ENDCARD_HTML = "endcardhtml";
    public static final String VIDEO_ENDCARD_URL = "endcardurl";
    /**
     * Placeholder that getErrorTrackerUrls replaces with the error code in each error tracker URL;
     * it is not final, so reassigning it changes the text searched for.
     */
    public static String ERRORCODE  = "[CODE]";
    /**
     * Placeholder that getCallBackTrackerUrls replaces with the user id; for example a tracker
     * ending in id=[DATA] with uid 42 becomes id=42.
     */
    public static String THI_EXT     = "[DATA]";


    private String endcardHtml;
    private String endcardUrl;
    private String clkUrl;

    public static final String VIDEO_ENDCARD_CLICK_TRACKERS = "endcardclick";
    public static final String VIDEO_ENDCARD_VIEW_TRACKERS = "endcardview";
    public static final String VIDEO_UNMUTE_TRACKERS = "unmute";
    public static final String VIDEO_MUTE_TRACKERS = "mute";
    public static final String VIDEO_CLOSE_TRACKERS = "videoclose";
    public static final String VIDEO_PRELOADED = "videoloaded";
    private final Set<String> endcardclickTracker;
    private final Set<String> endcardviewTracker;
    private final Set<String> unmuteTracker;
    private final Set<String> muteTracker;
    private final Set<String> videocloseTracker;

    /**
     * Keys are the parsed "checkpoint" values, so lookups need the exact same float, e.g. 0.25f
     * for a checkpoint of "0.25".
     */
    private final Map<Float,Set<String>> playpercentageTracker;
    private final Set<String> mCallbackTrackers;
    private final Set<String> mErrorTrackers;
    private final Set<String> preloadTracker;
    /**
     * Filled by prepare; the weak reference does not keep the view reachable, so handleClick
     * treats a cleared reference like an unprepared ad.
     */
    private WeakReference<View> adViewReferrence;
    /**
     * The starting value of -1 means no checkpoint has fired yet, so the first call for any real
     * checkpoint passes the repeat check.
     */
    private float lastPlayedpercentagePoint = -1.0f;



    public  NativeVideoAd(NativeResponse nativeResponse,String clkUrl) {
		this.videoFlags = 161;
		this.nativeResponse = nativeResponse;
        this.endcardclickTracker = new HashSet<String>();
        this.endcardviewTracker  = new HashSet<String>();
        this.unmuteTracker       = new HashSet<String>();
        this.muteTracker         = new HashSet<String>();
        this.videocloseTracker   = new HashSet<String>();
        this.playpercentageTracker = new HashMap<Float, Set<String>>();
        this.mCallbackTrackers   = new HashSet<String>();
        this.mErrorTrackers      = new HashSet<String>();
        this.preloadTracker      = new HashSet<String>();
        this.clkUrl              = clkUrl;

        // Runs after every set is created, because init fills them.
        init();

	}

    void setLastPlayedpercentagePoint(float lastPlayedpercentagePoint) {
        this.lastPlayedpercentagePoint = lastPlayedpercentagePoint;
    }

    String getClkUrl() {
        return clkUrl;
    }

    void setClkUrl(String clkUrl) {
        this.clkUrl = clkUrl;
    }

    public String getEndcardUrl() {
        return endcardUrl;
    }

    private long startPlayTime;

    public long getStartPlayTime() {
        return startPlayTime;
    }

    public void setStartPlayTime(long startPlayTime) {
        this.startPlayTime = startPlayTime;
    }

    private int dura;

    public int getDura() {
        return dura;
    }

    public void setDura(int dura) {
        this.dura = dura;
    }

    public String getEndcardHtml() {
        return endcardHtml;
    }

    private void init() {
		try {

			videoUrl = (String) nativeResponse
					.getExtra(VIDEO_URL_KEY);

            endcardHtml = (String) nativeResponse.getExtra(VIDEO_ENDCARD_HTML);
            endcardUrl = (String) nativeResponse.getExtra(VIDEO_ENDCARD_URL);

            // If the play-tracker extra is not a JSONObject, the ClassCastException lands in the
            // catch below, so the preload, callback and error trackers and the flag parse are all
            // skipped.
            addPlayTrackers(nativeResponse.getExtra(VIDEO_PLAY_TRACKERS));

            addTrackers(nativeResponse.getExtra(VIDEO_PRELOADED),preloadTracker);
            addTrackers(nativeResponse.getExtra(VIDEO_CALL_BACK_TRACKERS),mCallbackTrackers);
            addTrackers(nativeResponse.getExtra(VIDEO_ERROR),mErrorTrackers);

            // Missing values are only logged; the object is still built and usable.
            if(TextUtils.isEmpty(videoUrl)){
                Logger2.error("init video ad url check error videoUrl empty");
            }


            if(TextUtils.isEmpty(endcardHtml)){
                Logger2.error("init video ad data check error endcardHtml empty");
            }

            if(TextUtils.isEmpty(endcardUrl)){
                Logger2.error("init video ad data check error endcardUrl empty");
            }

		} catch (Exception e) {
			Logger2.error("init video ad data check error" + e.getMessage());
			// Returning here also skips the videoflags parse below, leaving the default of 161.
			return;
		}
        try {
            // A missing extra becomes the string "null", which fails to parse and keeps the
            // current flags.
            videoFlags = Integer.parseInt(String.valueOf(nativeResponse.getExtra("videoflags")));
        }catch (Exception e){

        }
	}

    /**
     * Each key sits in its own try, so one bad list leaves the others intact. A null argument
     * passes the cast, and each opt then throws a NullPointerException that is swallowed, leaving
     * every set empty.
     */
    private void addPlayTrackers(Object playTrackers) {
        try {
            JSONObject jsonObject = (JSONObject) playTrackers;
            try {
                Object obj = jsonObject.opt(VIDEO_ENDCARD_CLICK_TRACKERS);
                addTrackers(obj,endcardclickTracker);
            }catch (Exception e){

            }

            try {
                Object obj = jsonObject.opt(VIDEO_ENDCARD_VIEW_TRACKERS);
                addTrackers(obj,endcardviewTracker);
            }catch (Exception e){

            }
            try {
                Object obj = jsonObject.opt(VIDEO_UNMUTE_TRACKERS);
                addTrackers(obj,unmuteTracker);
            }catch (Exception e){

            }
            try {
                Object obj = jsonObject.opt(VIDEO_MUTE_TRACKERS);
                addTrackers(obj,muteTracker);
            }catch (Exception e){

            }
            try {
                Object obj = jsonObject.opt(VIDEO_CLOSE_TRACKERS);
                addTrackers(obj,videocloseTracker);
            }catch (Exception e){

            }

            try {
                Object obj = jsonObject.opt(VIDEO_PLAY_PERCENTAGE_TRACKERS);
                addPlayPercentageTrackers(obj);

            }catch (Exception e){
                e.printStackTrace();
            }

        }catch (Exception e){
            // Reached only when the cast above fails, because every later step catches its own
            // exceptions.
            throw new ClassCastException("Expected playTrackers of type JSONObject.");
        }

    }
    /**
     * A null value adds nothing, and a value that is not a JSONArray throws ClassCastException to
     * the caller. Entries that getString rejects are logged and skipped, and repeated URLs
     * collapse into one set entry.
     */
    private void addTrackers(Object clickTrackers, Set<String> mClickTrackers) {
        final JSONArray jsonArray = clickTrackers != null ? (JSONArray) clickTrackers : null;
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    mClickTrackers.add(jsonArray.getString(i));
                } catch (JSONException e) {
                    Logger2.debug("Unable to parse click trackers.");
                }
            }
        }
    }

    /**
     * Expects an array of objects like {"checkpoint":0.5,"urls":[...]}, which map 0.5f to that URL
     * set. A later entry with the same checkpoint replaces the earlier set. A non-numeric
     * checkpoint throws NumberFormatException, which this loop does not catch; it ends the loop
     * and is printed by addPlayTrackers, so later entries are lost.
     */
    private void addPlayPercentageTrackers(Object playPercentageTrackers) {
        final JSONArray jsonArray =  (JSONArray) playPercentageTrackers;
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    Object checkpoint = jsonObject.opt("checkpoint");
                    // Concatenating with an empty string accepts both numeric and string
                    // checkpoints; a missing checkpoint becomes "null" and fails to parse.
                    float point = Float.parseFloat(""+checkpoint);
                    Object urls  = jsonObject.opt("urls");
                    Set<String> urlSet = new HashSet<String>();
                    addTrackers(urls,urlSet);
                    playpercentageTracker.put(point,urlSet);
                } catch (JSONException e) {
                    Logger2.debug("Unable to parse click trackers.");
                }
            }

    }

    /**
     * Works on a copy of the set and drops empty entries; the order follows HashSet iteration.
     */
    List<String> getCallBackTrackerUrls(String uid) {
            List<String> tempTrackers = new ArrayList<String>(mCallbackTrackers);
            List<String> retUrls      = new ArrayList<String>();
            for(String tracker : tempTrackers){
               if(!TextUtils.isEmpty(tracker)){
                   retUrls.add(tracker.replace(THI_EXT, uid));
               }
            }
        return retUrls;
    }

    /**
     * Same steps as getCallBackTrackerUrls, with the error code in place of the user id.
     */
    List<String> getErrorTrackerUrls(String errorcode) {
        List<String> tempTrackers = new ArrayList<String>(mErrorTrackers);
        List<String> retUrls      = new ArrayList<String>();
        for(String tracker : tempTrackers){
            if(!TextUtils.isEmpty(tracker)){
                retUrls.add(tracker.replace(ERRORCODE, errorcode));
            }
        }
        return retUrls;
    }

   /**
    * Returns null when no set exists for this point, the set is empty, or the point equals the
    * last one fired. For calls with 0.25, 0.25 and then 0.5, the first returns the URLs and
    * records 0.25, the second returns null, and the third fires and records 0.5.
    */
   List<String> getPlaypercentageTracker(float point) {
        List<String> playTracker;
       if(playpercentageTracker != null && playpercentageTracker.size()!= 0 && playpercentageTracker.get(point) != null && playpercentageTracker.get(point).size() > 0&& lastPlayedpercentagePoint != point){
           Set<String> temp = playpercentageTracker.get(point);
           lastPlayedpercentagePoint = point;
           playTracker = new ArrayList<String>(temp);
       }else {
           playTracker = null;
       }
        return playTracker;
    }

    void recordpreLoadSuccess(Context context){
        List<String> playTracker = new ArrayList<String>(preloadTracker);
        recordVideoPlayTracker(playTracker,context);
    }

    void recordEndcardclick(Context context){
        List<String> playTracker = new ArrayList<String>(endcardclickTracker);
        recordVideoPlayTracker(playTracker,context);
    }

    void recordEndcardview(Context context){
        List<String> playTracker = new ArrayList<String>(endcardviewTracker);
        recordVideoPlayTracker(playTracker,context);
    }

    void recordUnmute(Context context){
        List<String> playTracker = new ArrayList<String>(unmuteTracker);
        recordVideoPlayTracker(playTracker,context);
    }

   void recordMute(Context context){
        List<String> playTracker = new ArrayList<String>(muteTracker);
       recordVideoPlayTracker(playTracker,context);
    }

  /**
   * A repeated or unknown checkpoint yields null, which recordVideoPlayTracker ignores.
   */
  void recordPlayPercentage(Context context,float point){
      List<String> playTracker = getPlaypercentageTracker(point);
      recordVideoPlayTracker(playTracker,context);

    }

   void  recordVideoclose(Context context){
      List<String> playTracker = new ArrayList<String>(videocloseTracker);
     recordVideoPlayTracker(playTracker,context);
    }

    /**
     * A single try wraps the loop, so the first fireTracker that throws stops the remaining URLs
     * for that event.
     */
    private void recordVideoPlayTracker(List<String> playTracker,Context context){
        if(playTracker != null && playTracker.size() != 0){

            try {
                for (String trackerUrl : playTracker) {
                    HttpHelper.fireTracker(trackerUrl, context);
                }
            } catch (Exception e) {
                Logger2.debug("Failed to report ClickTracker to server", e);
            }

        }
    }

    /**
     * An empty user id fires nothing; otherwise, as in recordVideoPlayTracker, one failing URL
     * stops the rest.
     */
    void recordVideoPlayCallBack(String  userId,Context context) {
        if(TextUtils.isEmpty(userId)){
            Logger2.warn("The parameter userId of videoAd can not be null");
            return ;
        }

        try {
            List<String> callBack      = getCallBackTrackerUrls(userId);
            for (String url : callBack) {
                HttpHelper.fireTracker(url, context);
            }
        } catch (Exception e) {
            Logger2.debug("Failed to report ClickTracker to server", e);
        }
    }

    /**
     * An empty error code fires nothing, so no error URL is sent with its placeholder left in.
     */
    void recordError(String  errorcode,Context context) {
        if(TextUtils.isEmpty(errorcode)){
            Logger2.warn("The parameter errorCode can not be null");
            return ;
        }

        try {
            List<String> callBack      = getErrorTrackerUrls(errorcode);
            for (String url : callBack) {
                HttpHelper.fireTracker(url, context);
            }
        } catch (Exception e) {
            Logger2.debug("Failed to report ClickTracker to server", e);
        }
    }



    /**
     * True only when the renderer registered under the response's render name is a VideoAdRenderer
     * and the view is a MediaView.
     */
    public boolean isVideo(View convertView) {
        String ren = nativeResponse.getRenderName();
        if (YouDaoNativeRenderMgr.getRenderMgr().getRender(ren) instanceof VideoAdRenderer && convertView instanceof MediaView) {
            return true;
        }
        return false;
    }

    /**
     * Uses the render name of the response passed in, not the field. A MediaView starts playback
     * in place, and any other view opens the click destination in YouDaoBrowser.
     */
    public void handleClick(Context context, NativeResponse nativeResponse, View view) {
        if(adViewReferrence == null || adViewReferrence.get() == null){
            return;
        }
        String ren = nativeResponse.getRenderName();
        if (YouDaoNativeRenderMgr.getRenderMgr().getRender(ren) instanceof VideoAdRenderer){
            if (view instanceof MediaView) {
               ((MediaView)view).play();
            }else{
                YouDaoBrowser.open(context, nativeResponse.getClickDestinationUrl(), nativeResponse);
            }
        }else {
            Logger2.error("video not found render,renderName="+ren);
        }
    }

    public NativeResponse getNativeResponse() {
        return nativeResponse;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK allows starting from a non-Activity context; only the video URL is
     * passed to the activity.
     */
    public void openVideo(Context context){
        Intent intent = new Intent(context,YouDaoVideoActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(VIDEO_URL_KEY, videoUrl);
        context.startActivity(intent);
    }

    public void prepare(View view) {
        adViewReferrence = new WeakReference<View>(view);
    }




	/**
	 * Hashes only videoUrl, matching equals, so setVideoUrl changes the hash of an instance
	 * already stored in a hashed collection.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((videoUrl == null) ? 0 : videoUrl.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NativeVideoAd other = (NativeVideoAd) obj;
		if (videoUrl == null) {
			if (other.videoUrl != null)
				return false;
		} else if (!videoUrl.equals(other.videoUrl))
			return false;
		return true;
	}

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    VideoStrategy strategy;
    public VideoStrategy getStrategy(){
        if(this.strategy ==null){
            // A global strategy from the options is returned without being stored, so each call
            // reads it again; only the default strategy is cached.
            VideoStrategy strategy = YouDaoAd.getYouDaoOptions().getVideoStrategy();
            if(strategy != null){
                return strategy;
            }
            this.strategy = new DefaultVideoStrategy(videoFlags);
            boolean preload = true;
            try   {
                Object s = nativeResponse.getExtra(VIDEO_PRELOAD);
                // A missing prefetch extra casts to null, and unboxing it throws, which is caught;
                // that case and a non-Boolean value both leave preload true.
                preload = (Boolean) s;
            } catch (Exception e){
            }
            this.strategy.setLoadCache(preload);
            this.strategy.setVisibleCache(true);

        }
        return this.strategy;


    }

    public void setStrategy(VideoStrategy strategy){
        this.strategy = strategy;
    }
}
