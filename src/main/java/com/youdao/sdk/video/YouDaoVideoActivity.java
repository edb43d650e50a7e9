/*
 * Plays a cached native video ad full screen and reports its playback events. onCreate reads the
 * "videourl" extra, looks the ad up in VideoAdCache and hands it to a MediaView that fills the
 * window. A listener turns start, stop and error callbacks into broadcasts, and on completion it
 * reveals a close button. The lifecycle methods stop playback on pause and restart it 100 ms after
 * resume until the video has completed. Every exit goes through the overridden finish(), which
 * reports the url and broadcasts a close action.
 */
package com.youdao.sdk.video;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.youdao.sdk.nativeads.NativeErrorCode;
import com.youdao.sdk.other.DisplayUtils;
import com.youdao.sdk.other.SdkDrawables;
import com.youdao.sdk.other.SdkLogger;
import com.youdao.sdk.other.VideoAdCache;
import com.youdao.sdk.other.VideoPlayReporter;
import com.youdao.sdk.video.MediaView.VideoListener;

public class YouDaoVideoActivity extends Activity {
	private MediaView mediaView;
	private Button closeButton;
	private String videoUrl;
	/**
	 * Set only in onComplete; onResume checks it so a video that has finished is not played again
	 * when the activity returns to the foreground.
	 */
	private boolean videoCompleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before setContentView (below), otherwise it
		// throws, so this order must be kept.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mediaView = new MediaView(this);
		mediaView.attachActivity = this;
		setContentView(mediaView);
		mediaView.setBackgroundColor(Color.BLACK);

		videoUrl = getIntent().getStringExtra("videourl");

		NativeVideoAd videoAd = VideoAdCache.getInstance().getVideoAd(videoUrl);

		// finish() here goes through the override at the end of the class, so a missing ad still
		// sends the play report and the close broadcast.
		if (videoAd == null) {
			SdkLogger.log("video can't play . videoad is null. ");
			finish();
		} else {
			mediaView.setVideoAd(videoAd);
		}

		closeButton = new Button(this);
		// Hidden until onComplete makes it visible, so the user can only tap it once the video has
		// finished.
		closeButton.setVisibility(View.GONE);
		// A 30 dp square, converted to pixels for this screen, pinned to the top-right corner of
		// the MediaView.
		int buttonLen = DisplayUtils.dipToPixels(this, 30.0F);
		LayoutParams layoutParams = new LayoutParams(buttonLen, buttonLen);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		closeButton.setBackgroundDrawable(SdkDrawables.VIDEO_AD_CLOSE.decodeImage(this));
		closeButton.setLayoutParams(layoutParams);
		mediaView.addView(closeButton);

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mediaView.setVideoListener(new VideoListener() {

			@Override
			public void onVideoView(MediaView mediaView, boolean isComplete,
					int position, int duration) {

			}

			@Override
			public void onStop(MediaView mediaView, NativeVideoAd videoAd) {
				VideoEventBroadcastReceiver.broadcastAction(
						YouDaoVideoActivity.this,
						"com.youdao.action.play.stop");
			}

			@Override
			public void onStart(MediaView mediaView, NativeVideoAd videoAd) {
				VideoEventBroadcastReceiver.broadcastAction(
						YouDaoVideoActivity.this,
						"com.youdao.action.play.start");
			}

			@Override
			public void onPause(MediaView mediaView, NativeVideoAd videoAd) {
			}

			@Override
			public void onError(MediaView mediaView, NativeVideoAd videoAd) {
				// A playback failure is reported with the preload-fail action and the play-fail
				// error code.
				VideoEventBroadcastReceiver
						.broadcastActionWithError(YouDaoVideoActivity.this,
								"com.youdao.action.video.preload.fail",
								NativeErrorCode.ERROR_VIDEO_PLAY_FAIL.getCode());
			}

			@Override
			public void onComplete(MediaView mediaView, NativeVideoAd videoAd) {
				closeButton.setVisibility(View.VISIBLE);
				videoCompleted = true;
			}

		});
	}

	@Override
	protected void onPause() {
		mediaView.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!videoCompleted) {
			// The 100 ms delay lets the resumed window settle before playback starts; the null
			// check covers a runnable that runs after onDestroy has cleared mediaView.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (mediaView != null) {
						mediaView.play();
					}

				}
			}, 100);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Clearing the field makes any play runnable still pending from onResume do nothing.
		mediaView = null;
		super.onDestroy();
	}

	@Override
	public void finish() {
		// Reached from the close button, a missing ad and the back key, since the default back
		// handling calls finish().
		VideoPlayReporter.report(this, videoUrl, 0);
		VideoEventBroadcastReceiver.broadcastAction(this,
				"com.youdao.action.video.close");
		super.finish();
	}

}
