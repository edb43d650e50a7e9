/*
 * Plays a video URI through an Android MediaPlayer drawn on this SurfaceView, sizes the view to
 * the video's aspect ratio and lets a MediaController drive playback. setVideoURI records the
 * source and calls openVideo, which builds and asynchronously prepares a player only once
 * surfaceCreated has supplied a holder; surfaceDestroyed resets and releases that player again.
 * Calls to start and seekTo made before preparation are stored in playWhenReady and seekPosition.
 * The prepared callback or surfaceChanged applies them once the surface matches the video size.
 * The active flag is set when a source is given and cleared on completion, error or release.
 */
package com.youdao.sdk.video;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;

import com.youdao.sdk.other.by;

import java.io.IOException;

public class VideoPlayView extends SurfaceView implements MediaController.MediaPlayerControl {

    private Context context;
    private String logTag = "VideoView";
    private Uri videoUri;
    private int videoWidth;
    private int videoHeight;
    /**
     * Last size reported by surfaceChanged; it is compared with the video size to decide when a
     * deferred seek or start may run.
     */
    private int surfaceWidth;
    private int surfaceHeight;
    private MediaController mediaController;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    /**
     * Latest percent from the buffering callback; reset to 0 each time openVideo builds a new
     * player.
     */
    private int bufferPercentage;
    /**
     * Seek target in milliseconds kept while the player is unprepared; 0 means no pending seek, so
     * a deferred seek to position 0 is never applied.
     */
    private int seekPosition;
    /**
     * Set by start() before preparation; cleared once playback really starts or pause() is called.
     */
    private boolean playWhenReady;
    private boolean prepared;
    /**
     * Cached duration in milliseconds, where -1 means unknown; openVideo resets it for every new
     * player.
     */
    private int duration;
    private SurfaceHolder surfaceHolder = null;
    private MediaPlayer mediaPlayer = null;
    private MediaPlayer.OnErrorListener errorListener;
    // 当前视频播放状态
    private boolean active = false;
    /**
     * Updates the stored video size, notifies the size listener and pins the surface buffer to the
     * video size; a 0 dimension leaves the buffer size unchanged.
     */
    MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (sizeChangeListener != null) {
                sizeChangeListener.onSizeChanged();
            }
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
            }
        }
    };


    /**
     * Runs when prepareAsync finishes: marks the player usable, forwards to the client listener,
     * then applies the deferred seek and start. With a known video size this only happens if the
     * surface already has that size; otherwise surfaceChanged does it after setFixedSize resizes
     * the surface. With a 0x0 size the deferred steps run at once.
     */
    MediaPlayer.OnPreparedListener internalPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (preparedListener != null)
                preparedListener.onPrepared(mediaPlayer);
            if (mediaController != null)
                mediaController.setEnabled(true);
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (videoWidth != 0 && videoHeight != 0) {
                getHolder().setFixedSize(videoWidth, videoHeight);
                if (surfaceWidth == videoWidth && surfaceHeight == videoHeight) {
                    if (seekPosition != 0) {
                        mediaPlayer.seekTo(seekPosition);
                        seekPosition = 0;
                    }
                    if (playWhenReady) {
                        mediaPlayer.start();
                        playWhenReady = false;
                        if (mediaController != null)
                            mediaController.show();
                    } else if (!isPlaying() && (seekPosition != 0 || getCurrentPosition() > 0)) {
                        if (mediaController != null) {
                            mediaController.show(0);
                        }
                    }
                }
            } else {
                if (seekPosition != 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                if (playWhenReady) {
                    mediaPlayer.start();
                    playWhenReady = false;
                }
            }
            // Logs to standard output whether the source is a network URI (prefix http, which also
            // matches https) or a local one.
            if (!String.valueOf(videoUri).startsWith("http")) {
                System.out.println("本地播放:" + String.valueOf(videoUri));
            } else {
                System.out.println("网络播放:" + String.valueOf(videoUri));
            }

        }
    };
    /**
     * Hides the controls and marks the view inactive before the client listener runs, so the
     * listener already sees isActive() as false.
     */
    private MediaPlayer.OnCompletionListener internalCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer arg0) {
            if (mediaController != null) {
                mediaController.hide();
            }
            active = false;
            if (completionListener != null) {
                completionListener.onCompletion(mediaPlayer);
            }
        }
    };
    /**
     * Logs both error codes, hides the controls and marks the view inactive; the client listener
     * is offered the error first. Returning true tells MediaPlayer the error is handled, so it
     * does not go on to call the completion listener.
     */
    private MediaPlayer.OnErrorListener internalErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.d(logTag, "Error: " + framework_err + "," + impl_err);

            if (mediaController != null) {
                mediaController.hide();
            }

            active = false;

            if (errorListener == null || !errorListener.onError(mediaPlayer, framework_err, impl_err)) {
                if (getWindowToken() != null) {
                    context.getResources();
                }
            }
            return true;
        }
    };
    private MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer arg0, int percent) {
            bufferPercentage = percent;
        }
    };

    public VideoPlayView(Context context) {
        super(context);
        this.context = context;
        initVideoView();
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Changes the existing layout params in place, so the view must already have params, for
     * example from being added to a parent.
     */
    public void setLayoutSize(int w, int h) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = h;
        layoutParams.width = w;
        this.setLayoutParams(layoutParams);
    }

    public VideoPlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
        initVideoView();
    }

    public VideoPlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initVideoView();
    }

    /**
     * Starts from the size the spec allows and shrinks one side to keep the video's aspect ratio,
     * comparing by cross-multiplication. Example: a 1280x720 video in a 1080x1080 spec gives
     * 1280*1080 > 720*1080, so height becomes 720*1080/1280 = 607 and the view measures 1080x607.
     * Until the video size is known the hint is 0 and the spec alone decides.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(videoWidth, widthMeasureSpec);
        int height = getDefaultSize(videoHeight, heightMeasureSpec);
        if (videoWidth > 0 && videoHeight > 0) {
            if (videoWidth * height > videoHeight * width) {
                height = videoHeight * width / videoWidth;
            } else if (videoWidth * height < videoHeight * width) {
                width = videoWidth * height / videoHeight;
            }
        }
        setMeasuredDimension(width, height);
    }

    /**
     * Registers the surface callback that opens and releases the player, and takes focus so key
     * events reach onKeyDown. The push-buffer surface type only matters on older platform
     * versions, which need it for MediaPlayer output.
     */
    private void initVideoView() {
        videoWidth = 0;
        videoHeight = 0;
        getHolder().addCallback(surfaceCallback);
        getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * path must not be null. Non-http paths are parsed directly. For http(s) URLs the video-cache
     * library is probed by class name; if it is present the URL returned by getProxyUrl is played,
     * otherwise the original URL.
     */
    public void setVideoPath(String path) {
        if (!path.startsWith("http")) {
            setVideoURI(Uri.parse(path));
        } else {
            try {
                Class.forName("com.danikula.videocache.HttpProxyCacheServer");
                setVideoURI(Uri.parse(by.a(context).getProxyUrl(path)));
            } catch (ClassNotFoundException cle) {
                setVideoURI(Uri.parse(path));
            }
        }
    }

    /**
     * Drops any pending start or seek from an earlier source. Without a surface yet, openVideo
     * returns at once and surfaceCreated opens the video later.
     */
    public void setVideoURI(Uri uri) {
        active = true;
        videoUri = uri;
        playWhenReady = false;
        seekPosition = 0;
        openVideo();
        requestLayout();
        invalidate();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        active = false;
    }

    /**
     * Needs both a URI and a live surface and returns silently without either. It discards any
     * previous player, then wires every listener before setDataSource and prepareAsync, whose
     * result arrives later through internalPreparedListener.
     */
    private void openVideo() {
        if (videoUri == null || surfaceHolder == null) {
            return;
        }
        // Broadcasts a pause command to the stock music player so its audio does not play over the
        // video.
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        context.sendBroadcast(i);

        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(internalPreparedListener);
            mediaPlayer.setOnVideoSizeChangedListener(videoSizeListener);
            // prepared stays false until internalPreparedListener runs; start, seekTo, isPlaying
            // and the position getters all check it.
            prepared = false;
            Log.v(logTag, "reset duration to -1 in openVideo");
            duration = -1;

            mediaPlayer.setOnCompletionListener(internalCompletionListener);
            mediaPlayer.setOnErrorListener(internalErrorListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            bufferPercentage = 0;
            mediaPlayer.setDataSource(this.context, videoUri);
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            attachMediaController();
        } catch (IOException ex) {
            Log.w(logTag, "Unable to open content: " + videoUri, ex);
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        } catch (IllegalArgumentException ex) {
            Log.w(logTag, "Unable to open content: " + videoUri, ex);
            internalErrorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    /**
     * Anchors the controller to the parent view when there is one, so it overlays the container
     * rather than only the surface. The controller is enabled only once the player is prepared.
     */
    private void attachMediaController() {
        if (mediaPlayer != null && mediaController != null) {
            mediaController.setMediaPlayer(this);
            View anchorView = this.getParent() instanceof View ? (View) this.getParent() : this;
            mediaController.setAnchorView(anchorView);
            mediaController.setEnabled(prepared);
        }
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        preparedListener = l;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        completionListener = l;
    }

    public void setOnErrorListener(MediaPlayer.OnErrorListener l) {
        errorListener = l;
    }

    /**
     * Ties the player's lifetime to the surface: creation opens the video and destruction releases
     * it. A player is rebuilt from videoUri each time the surface returns.
     */
    SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {

        // Once prepared, and when the surface matches the video size, this applies any pending
        // seek and starts playback if a start is pending.
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            surfaceWidth = w;
            surfaceHeight = h;
            if (mediaPlayer != null && prepared && videoWidth == w && videoHeight == h) {
                if (seekPosition != 0) {
                    mediaPlayer.seekTo(seekPosition);
                    seekPosition = 0;
                }
                if (playWhenReady) {
                    mediaPlayer.start();
                    playWhenReady = false;
                    if (mediaController != null) {
                        mediaController.show();
                    }
                }
            }
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            surfaceHolder = holder;
            openVideo();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clearing the holder first makes any openVideo call return early until the next
            // surfaceCreated.
            surfaceHolder = null;
            if (mediaController != null) {
                mediaController.hide();
            }
            if (mediaPlayer != null) {
                mediaPlayer.reset();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    };

    /**
     * Toggles the controls once ready; returning false leaves the touch unconsumed, so the rest of
     * that gesture is not delivered here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        if (prepared && mediaPlayer != null && mediaController != null) {
            toggleMediaController();
        }
        return false;
    }

    /**
     * Back, volume, menu and call keys are left to the system. Headset hook and play/pause toggle
     * playback, showing the controls when pausing and hiding them when starting. Stop pauses a
     * playing video, and any other key toggles the controls. Only the play/pause branch consumes
     * the event; every other path also passes it to super.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (prepared && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_MENU && keyCode != KeyEvent.KEYCODE_CALL && keyCode != KeyEvent.KEYCODE_ENDCALL && mediaPlayer != null && mediaController != null) {
            if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    start();
                    mediaController.hide();
                }
                return true;
            } else {
                if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP && mediaPlayer.isPlaying()) {
                    pause();
                    mediaController.show();
                } else {
                    toggleMediaController();
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    private void toggleMediaController() {
        if (mediaController.isShowing()) {
            mediaController.hide();
        } else {
            mediaController.show();
        }
    }

    /**
     * Before preparation this only records the request; internalPreparedListener or surfaceChanged
     * carries it out.
     */
    @Override
    public void start() {
        if (mediaPlayer != null && prepared) {
            mediaPlayer.start();
            playWhenReady = false;
        } else {
            playWhenReady = true;
        }
    }

    /**
     * Also cancels a pending start, so a pause before preparation keeps the video from
     * auto-starting.
     */
    @Override
    public void pause() {
        if (mediaPlayer != null && prepared) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        playWhenReady = false;
    }

    /**
     * Asks the player once and caches a positive result; a zero or negative answer is asked again
     * on the next call. While unprepared it reports -1 and resets the cache.
     */
    @Override
    public int getDuration() {
        if (mediaPlayer != null && prepared) {
            if (duration > 0) {
                return duration;
            }
            duration = mediaPlayer.getDuration();
            return duration;
        }
        duration = -1;
        return duration;
    }


    @Override
    public int getCurrentPosition() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.getCurrentPosition();
        }
        return 0;
    }


    /**
     * Before preparation the target is stored and applied after prepare; a stored 0 counts as no
     * seek.
     */
    @Override
    public void seekTo(int msec) {

        if (mediaPlayer != null && prepared) {
            mediaPlayer.seekTo(msec);
        } else {
            seekPosition = msec;
        }
    }

    @Override
    public boolean isPlaying() {
        if (mediaPlayer != null && prepared) {
            return mediaPlayer.isPlaying();
        }
        return false;
    }

    @Override
    public int getBufferPercentage() {
        // Returns the last callback value while a player exists, and 0 after release or before the
        // first open.
        if (mediaPlayer != null) {
            return bufferPercentage;
        }
        return 0;
    }


    /**
     * MediaController disables its pause and seek buttons when these report false, and all three
     * report false here.
     */
    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }


    @Override
    public int getAudioSessionId() {
        return 0;
    }

    /**
     * Called from videoSizeListener each time the player reports a new video size.
     */
    public interface SizeChangeListener {
        void onSizeChanged();
    }

    private SizeChangeListener sizeChangeListener;

}
