/*
 * Plays a video ad in a layout that stacks a mute button, a remaining-seconds counter and a
 * loading spinner over the player, with a hidden WebView that shows the end card afterwards. init
 * builds the views and wires the player callbacks. play loads the end card into the WebView and
 * passes video loading to the ad's strategy. The prepare callback resumes from a stored position
 * and starts a 100 ms progress loop on myHandler. On completion the strategy either replays the
 * video or toLandPage swaps the player for the end card. A volume broadcast receiver and the
 * stored "originalVolume" preference keep the mute icon and mute/unmute records in step with
 * system volume, and stop restores that volume and unregisters the receiver.
 */
package com.youdao.sdk.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.youdao.sdk.other.AppDownloader;
import com.youdao.sdk.other.DisplayUtils;
import com.youdao.sdk.other.IntentUtils;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.PreferenceStore;
import com.youdao.sdk.other.VideoAdCache;
import com.youdao.sdk.other.VideoDrawables;
import com.youdao.sdk.other.VideoPositionStore;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * setVideoAd must be called before play, directPlay, stop or any player callback, since these read
 * mVideoAd, mostly without a null check.
 */
public class MediaView extends RelativeLayout{

	/**
	 * View ids; VIDEO_ID anchors the ALIGN_BOTTOM rules of the mute button and the countdown text.
	 */
	public final static int VIDEO_ID=1;
	public final static int START_BTN_ID=2;
	public final static int FULLSCREEN_BTN_ID=3;
	public final static int ENDTIME_TEXT_ID=4;
	public final static int STARTTIME_TEXT_ID=5;
	
	// 进度调整
	private static final int PROGRESS_CHANGED = 0;
	
	//响应hideControllerHanlder的控制
	private static final int HIDE_CONTROLER = 1;
	
	private static final int TIME = 686;
	private VideoPlayView videoPlayView;

	private GestureDetector gestureDetector;
	private Button muteBtn;
	private TextView endTime;
	private NativeVideoAd mVideoAd;
	private Handler myHandler;
	private WebView webView;
	private VideoListener videoListener;
	private ProgressBar progressBar;

	Activity attachActivity;
	private VolumeReceiver mVolumeReceiver;
	private AudioManager audiomanager;
	private View videoView;
	/**
	 * Set by play when the ad has neither an end card URL nor end card HTML; toLandPage then keeps
	 * the player instead of showing the WebView.
	 */
	private boolean isEndCardNull;
	boolean isOnline = false;
	boolean isPaused = false;
	/**
	 * The mute button sets this to false before changing the volume, so the volume broadcast it
	 * triggers does not record a second mute or unmute; the receiver sets it back to true after
	 * every broadcast.
	 */
	boolean local = true;
	/**
	 * Last mute state seen by this view, so the receiver records only real transitions between
	 * muted and audible.
	 */
	private boolean mute = false;
	/**
	 * Set to the full duration on completion.
	 */
	private long watchedMillis = 0;
	/**
	 * Every constructor ends in init, which builds the whole view tree and registers the volume
	 * receiver.
	 */
	public MediaView(Context context) {
		super(context);
		init();
	}

	public MediaView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MediaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public MediaView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Children are added in back-to-front order: WebView, black backdrop, player, mute button,
	 * countdown, spinner, so the controls draw over the video.
	 */
	public void init() {
		
		//用于调节音量
		audiomanager =(AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

		this.setBackgroundColor(Color.BLACK);
		// A 0 dip margin, so the WebView fills the layout.
		int padding = DisplayUtils.dipToPixels(getContext(), 0.0F);
		//appWall
		webView = new WebView(getContext());
		LayoutParams webParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		webParams.setMargins(padding, padding, padding, padding);
		webView.setLayoutParams(webParams);
		initializeWebView();
		addView(webView);
		// Hidden until toLandPage shows the end card.
		webView.setVisibility(View.GONE);

		// Black backdrop behind the player; toLandPage hides it with the player.
		videoView = new View(getContext());
		LayoutParams videoViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		videoViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoView.setBackgroundColor(Color.BLACK);
		videoView.setLayoutParams(videoViewParams);
		addView(videoView);
		
		LayoutParams surfaceViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		surfaceViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		videoPlayView = new VideoPlayView(getContext());
		videoPlayView.setId(VIDEO_ID);
		videoPlayView.setLayoutParams(surfaceViewParams);
		addView(videoPlayView);
		
		muteBtn = new Button(getContext());
		int controlBtnWidthAndHeight = DisplayUtils.dipToPixels(getContext(), 22);
		LayoutParams muteBtnParams = new LayoutParams(controlBtnWidthAndHeight, controlBtnWidthAndHeight);
		muteBtnParams.addRule(ALIGN_PARENT_LEFT);
		muteBtnParams.addRule(ALIGN_BOTTOM, VIDEO_ID);
		muteBtn.setLayoutParams(muteBtnParams);
		addView(muteBtn);
		
		// The starting volume is saved as a string so that stop and the unmute click can later
		// restore it.
		int currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
		PreferenceStore.putString(getContext(), "originalVolume", ""+currentVolume);
		
		// The initial icon follows the system volume, so a view created while the device is silent
		// starts muted.
		if(currentVolume ==0){
			muteBtn.setBackgroundDrawable(VideoDrawables.VIDEO_MUTE.decodeImage(getContext()));
			mute = true;
		}else{
			muteBtn.setBackgroundDrawable(VideoDrawables.VIDEO_UNMUTE.decodeImage(getContext()));
			mute = false;
		}
		//静音、取消静音
		muteBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// At volume 0 this unmutes by restoring the stored volume; if the stored value is
				// also 0, the click does nothing.
				if(audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC)==0){
					int originalVolume = Integer.parseInt(PreferenceStore.getString(getContext(), "originalVolume"));

					if (originalVolume > 0) {
						audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
						muteBtn.setBackgroundDrawable(VideoDrawables.VIDEO_UNMUTE.decodeImage(getContext()));
						mVideoAd.recordUnmute(getContext());
						// Marks the change as made here, so the volume broadcast it causes is not
						// recorded again.
						local = false;
						mute = false;
					}
					
				}else{
					// Flag 0 changes the volume without showing the system volume UI.
					audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
					muteBtn.setBackgroundDrawable(VideoDrawables.VIDEO_MUTE.decodeImage(getContext()));
					mVideoAd.recordMute(getContext());
					local = false;
					mute = true;
				}
				
			}
		});
		
		
		endTime = new TextView(getContext());
		endTime.setId(ENDTIME_TEXT_ID);
		endTime.setBackgroundDrawable(VideoDrawables.VIDEO_END_TIME.decodeImage(getContext()));
		// Alpha 80 of 255 makes the countdown background mostly transparent.
		endTime.getBackground().setAlpha(80);
		endTime.setId(ENDTIME_TEXT_ID);
		endTime.setGravity(Gravity.CENTER);
		// Same 22 dip square as the mute button, pinned bottom-right against the player.
		LayoutParams playTimeParams = new LayoutParams(muteBtnParams.width, muteBtnParams.height);
		playTimeParams.addRule(ALIGN_PARENT_RIGHT);
		playTimeParams.addRule(ALIGN_PARENT_RIGHT);
		playTimeParams.addRule(ALIGN_BOTTOM, VIDEO_ID);
		endTime.setText("0");
		endTime.setTextColor(Color.WHITE);
		endTime.setTextSize(12);
		endTime.setLayoutParams(playTimeParams);
		addView(endTime);
		
		int progressBarSize = DisplayUtils.dipToPixels(getContext(), 20);
		progressBar = new ProgressBar(getContext());
		LayoutParams progressBarParams = new LayoutParams(progressBarSize, progressBarSize);
		progressBarParams.addRule(CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressBarParams);
		addView(progressBar);

		//更新视频进度
		myHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				
				case PROGRESS_CHANGED:
					
					// Example: position 12345 ms and duration 30000 ms give 0.4115, which "#.00"
					// formats as ".41" and parses back to 0.41 before it is reported.
					int currentPosition = videoPlayView.getCurrentPosition();
					int duration = videoPlayView.getDuration();
					videoPlayView.getBufferPercentage();
					DecimalFormat decimalFormat=new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));//构造方法的字符格式这里如果小数不足2位,会以0补足.
					float percentagePoint = Float.parseFloat(decimalFormat.format((currentPosition+0.0)/duration));//format 返回的是字符串

					mVideoAd.recordPlayPercentage(getContext(), percentagePoint);
					//秒
					int currentPlaySecond = currentPosition / 1000;
					int totalPlaySecond = duration / 1000;


					//剩余播放秒数
					endTime.setText(String.format("%d",
							(totalPlaySecond - currentPlaySecond)));
					
					// The loop reschedules itself every 100 ms until stop or toLandPage removes
					// message 0.
					sendEmptyMessageDelayed(PROGRESS_CHANGED, 100);
					break;

				case HIDE_CONTROLER:
					break;
				}

				super.handleMessage(msg);
			}
		};

		// An empty listener makes the player and this layout clickable, so they consume taps
		// instead of passing them to views beneath.
		OnClickListener onClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {}
		};
		
		videoPlayView.setOnClickListener(onClickListener);
		videoPlayView.setClickable(true);
		this.setOnClickListener(onClickListener);

		//播放错误处理
		videoPlayView
				.setErrorListener(new MediaPlayer.OnErrorListener() {

					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Stops the player and reports the error to the listener, if one is set.
						videoPlayView.stopPlayer();
						if (videoListener != null) {
							videoListener.onError(MediaView.this, mVideoAd);
						}
						return false;
					}
				});
		
		// 准备回调
		videoPlayView
				.setPreparedListener(new MediaPlayer.OnPreparedListener() {

					@Override
					public void onPrepared(MediaPlayer mp) {
						// The ad is given the real duration once the player knows it.
						int duration = videoPlayView.getDuration();
						mVideoAd.setDura(duration);

						progressBar.setVisibility(View.GONE);
						
						int totalPlaySecond = duration / 1000;
						// The countdown first shows the whole length, for example "30" for 30000
						// ms.
						endTime.setText(String.format("%02d", totalPlaySecond));

						//从上次记录的位置继续播放
						int seekPosition = VideoPositionStore.getPosition(getContext(),
								mVideoAd.getVideoUrl());
						// Resumes from the position fullScreen saved; completion stores 0, so a
						// finished video starts over.
						videoPlayView.seekTo(seekPosition);
					
						videoPlayView.start();
						
						// Starts the progress loop only after playback begins.
						myHandler.sendEmptyMessage(PROGRESS_CHANGED);
					
						videoPlayView.setVisibility(View.VISIBLE);

						if(videoListener!=null){
							videoListener.onStart(MediaView.this, mVideoAd);
						}
		
						WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
						Display display = wm.getDefaultDisplay();
						DisplayMetrics metrics = new DisplayMetrics();
						display.getMetrics(metrics);
						int realWidth = metrics.widthPixels;
						int realHeight = metrics.heightPixels;
						int width = videoPlayView.getVideoWidth();
						int height = videoPlayView.getVideoHeight();
						int mVideoWidth = realHeight - 25;
						// The video is sized to the longer screen side, keeping its aspect ratio:
						// on a 1080x1920 screen a 640x360 video becomes 1920 by 1920*360/640 =
						// 1080.
						int mVideoWidth2 = Math.max(realWidth, realHeight);
						int mVideoHeight = mVideoWidth2 * height / width;


						videoPlayView.setVideoSize(mVideoWidth2, mVideoHeight);
					}
					
				});
		
		// 播放完成回调
		videoPlayView
				.setCompletionListener(new MediaPlayer.OnCompletionListener() {

					@Override
					public void onCompletion(MediaPlayer mp) {
						//视频播放到最后 记录watchduration（此数值表示观看的是否完整）
						watchedMillis = videoPlayView.getDuration();

						if (videoListener != null) {
							videoListener.onComplete(MediaView.this, mVideoAd);
						}

						// Reset so that the next prepare seeks to the start.
						VideoPositionStore.savePosition(getContext(), mVideoAd.getVideoUrl(), 0);

						endTime.setVisibility(GONE);
						//循环播放
						if(mVideoAd.getStrategy().isCyclePlay()){
							mVideoAd.getStrategy().loadVideo(mVideoAd, videoPlayView, getContext());
						}else{
							toLandPage();
						}
						// Sent after either branch.
						VideoEventBroadcastReceiver.sendAction(getContext(), "com.youdao.action.play.end");
					}
				});
		
		//注册系统声音监听广播
		if(mVolumeReceiver ==null){
			onRegisterReceiver();
		}
	}

	/**
	 * JavaScript and wide viewport let end card pages lay out at their own width.
	 */
	private void initializeWebView() {		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(true);
		webSettings.setBuiltInZoomControls(true);
		//自适应视频的大小
		webSettings.setUseWideViewPort(true);

		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				boolean isProcess = false;
				
				if(!TextUtils.isEmpty(url)){
					String clkUrl = mVideoAd.getClkUrl();
					
					// The click URL matches exactly, or when the loaded URL has one extra trailing
					// character such as a slash, or when the click URL matches only after
					// URL-decoding.
					if(url.equals(clkUrl)||url.substring(0, url.length()-1).equals(clkUrl)||Uri.decode(clkUrl).equals(url)||Uri.decode(clkUrl).equals(url.substring(0, url.length()-1))){
						//使用有道统一跳转，链接可落地跳转也可下载跳转
						mVideoAd.getNativeResponse().handleClick(view);
						//更新 endcardclick 数值
						mVideoAd.recordEndcardclick(getContext());
						
						((Activity)(MediaView.this.getContext())).finish();
						isProcess = true;
					}else{
						//下载链接
						if(IntentUtils.isDownloadUrl(url ,"0")){
							AppDownloader.getInstance().download(getContext(), url, mVideoAd.getNativeResponse().getDownloadTitle(), url, mVideoAd.getNativeResponse().getCreativeId(), mVideoAd.getNativeResponse().getAdUnitId(), mVideoAd.getNativeResponse().getYouDaoBid());
							isProcess = true;
						}else{
							
							// Other URLs open in an external app only if they are valid and some
							// activity can resolve them; otherwise false lets the WebView load
							// them itself.
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							
							if(MediaView.this.getContext() !=null && IntentUtils.isValidUrl(url) && IntentUtils.canResolveIntent(MediaView.this.getContext(), intent)){
								MediaView.this.getContext().startActivity(intent);
								isProcess = true;
							}
						}
						
					}
					
				}
				
				return isProcess;
			}

		});
		
		// 控制网页的下载进度
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				
			}

		});
		
	}

	/**
	 * 全屏
	 */
	private void fullScreen() {
		//1. 记录播放到哪的位置,下次从此播放
		//2. 根据strategy 播放或者暂停当前video,然后调起全屏页面
		
		int currentPosition = videoPlayView.getCurrentPosition();
		// Saves the position and caches the ad under its video URL, so the full-screen activity
		// can find the ad and resume where this view stopped.
		VideoPositionStore.savePosition(getContext(), mVideoAd.getVideoUrl(), currentPosition);
		VideoAdCache.getInstance().put(mVideoAd.getVideoUrl(), mVideoAd);
		
		videoPlayView.pause();
		//如果backPlay为false的话，需要将当前video消除。
		if(!mVideoAd.getStrategy().isBackPlay()){
			// Without back play the inline player is released and the volume is restored.
			stop();
		}
		if(videoListener != null){
			videoListener.onPause(this, mVideoAd);
		}
	
		// Inside the full-screen activity, finishing returns to the inline view; otherwise the
		// full-screen activity is opened.
		if(attachActivity != null){
			attachActivity.finish();
		}else{
			openVideo(getContext(), mVideoAd.getVideoUrl());
		}
	}


	public boolean onTouch(View v, MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	/**
	 * Replacing the ad resets the player, so the new ad plays from a fresh prepare.
	 */
	public void setVideoAd(NativeVideoAd item) {
		mVideoAd = item;
		update();
	}

	public void pause() {
		videoPlayView.pause();
		if (videoListener != null) {
			videoListener.onPause(this, mVideoAd);
		}
		
	}

	/**
	 * 重置播放视图，落地页为空时记录日志
	 */
	public void update() {
		// A missing end card is only logged here; play decides whether it is really absent.
		if(TextUtils.isEmpty(mVideoAd.getEndcardHtml())){
			Logger2.log("can't render endcard, endcard is null");
		}
		
		videoPlayView.releasePlayer(false);
		videoPlayView.setVisibility(GONE);
	}
	
	/**
	 * 用户可见
	 */
	public void visible() {
		//各条件的判断都交给strategy处理
		if(mVideoAd.getStrategy().isVisiblePlay()){
			// The strategy decides whether becoming visible starts playback.
			play();
		}
	}
	
	/**
	 * 用户不可见
	 */
	public void invisible() {
		// Going off screen fully stops the player, so the next play prepares it again.
		stop();
	}

	/**
	 * 播放
	 */
	public void play(){
		if (mVideoAd != null) {
			// Clears the last reported percentage before every play.
			mVideoAd.setLastPlayedpercentagePoint(-1);
		}
		//再次播放
		if (!videoPlayView.isPlaying()) {
			if (mVideoAd == null) {
				Logger2.log("play exception!media view can't found video data");
				return;
			}
			
			//还没有落地页，则webView为空
			String url = mVideoAd.getEndcardUrl();
			
			// An end card URL is used first; HTML is the fallback, and with neither the end card
			// is marked absent.
			if(TextUtils.isEmpty(url)){
				//加载落地页
				String html = mVideoAd.getEndcardHtml();
				if(!TextUtils.isEmpty(html)){
					webView.loadData(html, "text/html;charset=UTF-8", "UTF-8");
				}else{
					isEndCardNull=true;
				}
			}else{
				webView.loadUrl(url);
			}
			
			directPlay();
			
			// stop unregisters the receiver, so a replay registers it again.
			if (mVolumeReceiver == null) {
				onRegisterReceiver();
			}
		}
	}

	/**
	 * 直接播放 不在重新load webviews
	 */
	public void directPlay(){
		// Skips loading while the player is playing or preparing, so one prepare cannot start
		// twice; the spinner stays until onPrepared hides it.
		if (!videoPlayView.isPlaying()&& !videoPlayView.isPreparing()) {
			progressBar.setVisibility(View.VISIBLE);
			mVideoAd.getStrategy().loadVideo(mVideoAd, videoPlayView, getContext());
			videoPlayView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 视频停止
	 */
	public void stop(){
		//恢复原音量
		int originalVolume = Integer.parseInt(PreferenceStore.getString(getContext(), "originalVolume"));
		// Restores whatever was last written to "originalVolume", at init or by the receiver.
		audiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
		videoPlayView.releasePlayer(false);
		videoPlayView.setVisibility(GONE);
		if(videoListener != null)
			videoListener.onStop(this, mVideoAd);
		mVideoAd.setLastPlayedpercentagePoint(-1);
		//清除handler
		myHandler.removeMessages(0);
		//取消注册receiver
		if (mVolumeReceiver != null) {
			// Clearing the field lets play register a new receiver later.
			getContext().unregisterReceiver(mVolumeReceiver);
			mVolumeReceiver = null;
		}
		progressBar.setVisibility(GONE);
	}

	public void toLandPage() {
		muteBtn.setVisibility(View.GONE);

		// With no end card only the mute button is hidden, and the player stays in place.
		if(!isEndCardNull){
			webView.setVisibility(View.VISIBLE);
			videoPlayView.releasePlayer(false);
			videoView.setVisibility(GONE);
			videoPlayView.setVisibility(GONE);
			videoPlayView.stopPlayer();
			
			// Records the end card impression and view only when the end card is actually shown.
			mVideoAd.getNativeResponse().recordImpression(this);
			mVideoAd.recordEndcardview(getContext());
			
			myHandler.removeMessages(0);
			// Dropping the listener stops any further callbacks to the host after the end card
			// appears.
			videoListener = null;
			removeView(videoPlayView);
			
			if (mVolumeReceiver != null) {
				getContext().unregisterReceiver(mVolumeReceiver);
				mVolumeReceiver = null;
			}
			
			((Activity)(getContext())).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * FLAG_ACTIVITY_NEW_TASK allows starting the activity from a context that is not an Activity;
	 * the URL travels as the "videourl" extra.
	 */
	public void openVideo(Context context, String str) {
		Intent intent = new Intent(getContext(), YouDaoVideoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("videourl", str);
		getContext().startActivity(intent);
	}

	public void setVideoListener(VideoListener videoListener) {
		this.videoListener = videoListener;
	}

	public int getCurrentPosition(){
		return videoPlayView.getCurrentPosition();
	}
	
	/**
	 * Callbacks fire as follows: onStart after prepare, onPause from pause and fullScreen,
	 * onComplete at the end, onStop from stop, and onError on player errors; this view never calls
	 * onVideoView.
	 */
	public interface VideoListener {
		public void onStart(MediaView video, NativeVideoAd mVideoAd);

		public void onPause(MediaView video, NativeVideoAd mVideoAd);

		public void onComplete(MediaView video, NativeVideoAd mVideoAd);
		
		public void onStop(MediaView video, NativeVideoAd mVideoAd);

		public void onError(MediaView video, NativeVideoAd mVideoAd);
		
		public void onVideoView(MediaView video, boolean finish ,int finishTime, int videoDuration);
	}
	
	
	//音量监听
	class VolumeReceiver extends BroadcastReceiver{

		/**
		 * Only onRegisterReceiver creates this receiver.
		 */
		private VolumeReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
				// Example: the user lowers the volume to 0 while mute is false and local is true,
				// so "0" is stored, a mute is recorded and mute becomes true; after a button click
				// local is false, so only the icon changes.
				int currentVolume = audiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
				
				//静音
				if (currentVolume == 0) {
					muteBtn.setBackgroundDrawable(VideoDrawables.VIDEO_MUTE.decodeImage(getContext()));
					if(local){
						PreferenceStore.putString(getContext(), "originalVolume", ""+currentVolume);
						//以前有声,录制静音
						if(!mute){
							mVideoAd.recordMute(getContext());
						}
						mute = true;
					}
					
					local = true;
				}else{
					//有声
					muteBtn.setBackgroundDrawable(VideoDrawables.VIDEO_UNMUTE.decodeImage(getContext()));
					
					// Every audible volume is stored, so a later unmute click restores the latest
					// level.
					PreferenceStore.putString(getContext(), "originalVolume", ""+currentVolume);
					if(local){
						//如果之前是静音,录制取消静音
						if(mute){
							mVideoAd.recordUnmute(getContext());
						}
						//变为有声
						mute = false;
					}
					
					local = true;
				}
			}
						
		}
		
	}
	
	/**
	 * Called from init and from play whenever mVolumeReceiver is null; stop and toLandPage
	 * unregister it.
	 */
	private void onRegisterReceiver() {
		mVolumeReceiver = new VolumeReceiver();
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
		getContext().registerReceiver(mVolumeReceiver, localIntentFilter);
	}
	
}
