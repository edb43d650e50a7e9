/*
 * A floating push-to-talk button that turns touch gestures into speech recognition: pressing
 * starts listening, releasing stops it and passes the text on, and sliding up past a threshold
 * before releasing cancels. TouchListener maps raw MotionEvents onto the StateListener callbacks,
 * which start, stop or cancel VoiceManager and show or hide the RecordingView overlay. Results
 * come back asynchronously through xfRecognizerListener or nuanceListener and reach the
 * OnRecResultListener as onLoading, onRecSuccess or onDismiss. initParams must run before the
 * first touch, because the handlers read mRecordingView, mRecResultListener and
 * mSourceLanguageModel directly. The flags isRecording, isCancelRecording, isReset and
 * hasRecordPermission carry state between the touch handlers and the recognizer callbacks.
 */
package com.youdao.ydvoicetranslator.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.design.widget.FloatingActionButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.ixnotec.speechkit.Recognition;
import com.ixnotec.speechkit.Transaction;
import com.ixnotec.speechkit.TransactionException;
import com.youdao.animation.YDAnimation;
import com.nineoldandroids.animation.Animator;
import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.Consts;
import com.youdao.ydvoicetranslator.constant.LanguageData;
import com.youdao.ydvoicetranslator.listener.StateListener;
import com.youdao.ydvoicetranslator.listener.StatsListener;
import com.youdao.ydvoicetranslator.model.LanguageAbbrModel;
import com.youdao.ydvoicetranslator.net.LogUploader;
import com.youdao.ydvoicetranslator.utils.JsonParser;
import com.youdao.ydvoicetranslator.utils.Toaster;
import com.youdao.ydvoicetranslator.utils.Utils;
import com.youdao.ydvoicetranslator.view.anim.YDVoiceFadeInUpAnimator;
import com.youdao.ydvoicetranslator.view.anim.YDVoiceZoomInAnimator;
import com.youdao.ydvoicetranslator.view.anim.YDVoiceZoomOutAnimator;
import com.youdao.ydvoicetranslator.voice.MediaManager;
import com.youdao.ydvoicetranslator.voice.VoiceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 有4种状态，分别是：无操作(onPressed)，松开发送(onPressedRelease)
 *                   上滑取消(onSlideUp)，上划取消松开取消(onSlideUpRelease)
 *
 * 实现：设置本空间的onTouch监控态，做相应的状态切换和UI设置及动作执行
 */
public class FloatStateTextButton extends FloatingActionButton implements StateListener {

    private static final String TAG = FloatStateTextButton.class.getSimpleName();
    private OnRecResultListener mRecResultListener;
    private View.OnTouchListener touchListener;
    private Vibrator mVibrator;
    /**
     * Set by reset() and cleared on each ACTION_DOWN. While it is true, the UP, MOVE and CANCEL
     * events of the current gesture are ignored, so a refused press does not also fire a release.
     */
    private boolean isReset;
    /**
     * Set when a gesture ends in the slide-up state and cleared on the next press. Both recognizer
     * listeners check it and drop results and error toasts that arrive after a cancel.
     */
    private boolean isCancelRecording;
    /**
     * Mirrors the last setEnabled value; dispatchTouchEvent forwards events to the TouchListener
     * only while this is true.
     */
    private boolean isActive = true; // 设置view的状态

    private String mSourceLanguage; // 当前激活UI选中的语言
    private String mToLanguageAbbr; // 传递到外部的选中语言
    private LanguageAbbrModel mSourceLanguageModel;

    private RecordingView mRecordingView;

    /**
     * Permission is assumed at first. It becomes false when a recognizer reports that the recorder
     * could not start, after which the next press only shows the permission toast. It returns to
     * true once recording actually begins.
     */
    private boolean hasRecordPermission = true;  // 用于判断是否有录音权限
    private boolean isRecording = false;  // 用于判断是否已经启动了录音
    /**
     * Press time, used by onPressedRelease to reject holds shorter than 300 ms.
     */
    private long mBeginSpeechTime;

    /**
     * Sent with uploaded voice logs; it stays empty until setKeyfrom is called.
     */
    private String mKeyfrom = "";

    // 录制完成后监听
    private RecognizerListener xfRecognizerListener = new RecognizerListener() {

        // Buffers the result strings of one utterance; it is cleared at onBeginOfSpeech and joined
        // when the last result arrives.
        private List<String> voiceResults = new ArrayList<String>();

        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            // Maps volume onto the 0..1 range that RecordingView accepts: volume 10 gives 0.5 and
            // 20 gives 1.0. Any volume above 20 exceeds 1 and is ignored, so the wave keeps its
            // previous size.
            float percent = volume / 20.0f;
            mRecordingView.updateWavePercent(percent);
        }

        @Override
        public void onBeginOfSpeech() {
            voiceResults.clear();
            // Speech began, so the recorder works; this clears an earlier permission failure.
            hasRecordPermission = true;
        }

        @Override
        public void onEndOfSpeech() {
            hideRecording();
        }

        @Override
        public void onResult(RecognizerResult recognizerResult, boolean isLast) {
            voiceResults.add(recognizerResult.getResultString());
            if (isLast) {
                hideRecording();
                if (!isCancelRecording) {
                    StringBuilder strBuilder = new StringBuilder();
                    for (String s : voiceResults) {
                        // Each buffered result string is parsed separately and the texts are
                        // concatenated in arrival order.
                        strBuilder.append(JsonParser.parseIatResult(s));
                    }
                    String result = strBuilder.toString();
                    if (result.length() > 0) {
                        // The voice log is uploaded only when a network is available. It is then
                        // sent on every result over Wi-Fi, but otherwise only when the current
                        // millisecond count is divisible by 10, about one result in ten.
                        if (Utils.isNetworkAvailable(getContext()) &&
                                (Utils.isWifiConnected(getContext()) || 0 == System.currentTimeMillis() % 10)) {
                            File dstFile = new File(Consts.PATH_TMP + "xf_" + System.currentTimeMillis());
                            File voiceFile = new File(Consts.PATH_TMP + "iat.wav");
                            // iat.wav is moved to a timestamped xf_ name before upload, so the
                            // next recording writes a new iat.wav instead of the file being sent.
                            voiceFile.renameTo(dstFile);

                            LogUploader.uploadVoiceLog(dstFile, strBuilder.toString(),
                                    mSourceLanguageModel.getLangName(), mKeyfrom);
                        }

                        // Success is reported whether or not an upload happened.
                        mRecResultListener.onRecSuccess(result);
                        doVoiceStats("voice_input_result");
                    } else {
                        // Parsed text that comes out empty is treated as no result.
                        mRecResultListener.onDismiss();
                    }
                }
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            hideRecording();
            // Every error hides the overlay and dismisses the caller's loading state, even after a
            // cancel; only the toast depends on isCancelRecording.
            mRecResultListener.onDismiss();
            if (!isCancelRecording) {
                // This fixed description is treated as a failure to open the recorder, which the
                // code counts as missing permission. Later errors are then not toasted until a
                // recording starts again.
                if (speechError.getErrorDescription().equals("启动录音失败")) {
                    Toaster.show(getContext(), R.string.error_no_record_permission);
                    hasRecordPermission = false;
                } else if (hasRecordPermission) {
                    Toaster.show(getContext(), speechError.getErrorDescription());
                }
            }
            Log.d(TAG, "onError:" + speechError.getErrorCode() + speechError.getErrorDescription());
        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {
        }
    };

    // 处理audio变化
    private Handler handler = new Handler();
    private Runnable audioPoller = new Runnable() {
        @Override
        public void run() {
            float level = VoiceManager.getRecoTransaction().getAudioLevel();
            // (level / 100 - 0.3) * 5 maps level 30 to 0 and level 50 to 1.0, so 40 gives 0.5.
            // Levels below 30 or above 50 fall outside 0..1 and are ignored by updateWavePercent.
            mRecordingView.updateWavePercent((level / 100.0f - 0.3f) * 5);
            // Re-posts itself every 50 ms until stopAudioLevelPoll removes the pending callback.
            handler.postDelayed(audioPoller, 50);
        }
    };

    // 录制完成后监听
    private Transaction.Listener nuanceListener = new Transaction.Listener() {

        @Override
        public void onStartedRecording(Transaction transaction) {
            // Polling runs only while the recorder is running; onFinishedRecording stops it.
            startAudioLevelPoll();
            hasRecordPermission = true;
        }

        @Override
        public void onFinishedRecording(Transaction transaction) {
            stopAudioLevelPoll();
        }

        @Override
        public void onRecognition(Transaction transaction, Recognition recognition) {
            hideRecording();
            // Follows the same outcome rules as xfRecognizerListener: unless the session was
            // cancelled, non-empty text is delivered and empty text dismisses.
            if (!isCancelRecording) {
                if (!TextUtils.isEmpty(recognition.getText())) {
                    mRecResultListener.onRecSuccess(recognition.getText());
                    doVoiceStats("voice_input_result");
                } else {
                    mRecResultListener.onDismiss();
                }
            }
        }

        @Override
        public void onSuccess(Transaction transaction, String results) {
        }

        @Override
        public void onError(Transaction transaction, String s, TransactionException e) {
            hideRecording();
            mRecResultListener.onDismiss();
            if (!isCancelRecording) {
                // This message is treated as the recorder failing to start, that is, missing
                // permission, just like the description check in xfRecognizerListener.
                if (s.equals("Try restarting the recorder")) {
                    Toaster.show(getContext(), R.string.error_no_record_permission);
                    hasRecordPermission = false;
                } else if (hasRecordPermission) {
                    Toaster.show(getContext(), s);
                }
            }
        }
    };

    public FloatStateTextButton(Context context) {
        super(context);
        init(context);
    }

    public FloatStateTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FloatStateTextButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        // Starts with the released look. The TouchListener is stored as well as installed, because
        // dispatchTouchEvent calls it directly.
        setButton(true);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        touchListener = new TouchListener();
        setOnTouchListener(touchListener);
    }


    /**
     * Must be called before any touch, since the press and release handlers use the view, listener
     * and language model set here.
     */
    public void initParams(String sourceLanguage, String toLanguage,
                           RecordingView recordingView, OnRecResultListener recResultListener) {
        this.mRecordingView = recordingView;
        this.mRecResultListener = recResultListener;

        updateLanguage(sourceLanguage, toLanguage);
    }

    public void updateLanguage(String sourceLanguage, String toLanguage) {
        mSourceLanguage = sourceLanguage;
        mToLanguageAbbr = toLanguage;
        // Choosing auto-detect records the speech as Chinese and marks the target as "auto", which
        // doVoiceStats then logs as type "auto".
        if (getResources().getString(R.string.auto_check).equals(mSourceLanguage)) {
            mSourceLanguage = getResources().getString(R.string.chinese);
            mToLanguageAbbr = "auto";
        }

        mSourceLanguageModel = LanguageData.getInstance().getAbbrModel(mSourceLanguage);
        // With no model for the language, recording is not offered: the button zooms out over 200
        // ms and becomes GONE when the animation ends.
        if (mSourceLanguageModel == null) {
            // 录音Button的动画消失
            if (getVisibility() == View.VISIBLE) {
                YDAnimation.builder(YDVoiceZoomOutAnimator.class)
                        .addAnimatorListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animator) {
                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                setVisibility(GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animator) {
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {
                            }
                        })
                        .duration(200)
                        .playOn(this);
            }
        } else {
            // 录音Button的动画出现
            if (getVisibility() == GONE) {
                // The button reappears only when it is GONE, after a 500 ms delay and a 400 ms
                // zoom-in. Repeated updates to a supported language therefore do not replay the
                // animation.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.VISIBLE);
                        YDAnimation.builder(YDVoiceZoomInAnimator.class)
                                .duration(400)
                                .playOn(FloatStateTextButton.this);
                    }
                }, 500);
            }
        }
    }

    /**
     * 重置录音Button的状态
     */
    public void reset() {
        // isReset makes the rest of the current gesture be ignored, and setEnabled(true) also
        // turns touch handling back on through isActive.
        isReset = true;
        this.setEnabled(true);
        setButton(true);
        isRecording = false;
    }


    /**
     * 录音Button 按下和释放 对应的 两种UI
     */
    private void setButton(boolean normal) {
        // The pressed state serves as the held-down look; normal = true shows the released look.
        setPressed(!normal);
    }


    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        isActive = enabled;     // 强制设置enable的值
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Stops parent views from intercepting, so an upward slide keeps reaching this view.
        // Returning true claims every event, even while inactive, when events are swallowed
        // unhandled.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (isActive) {
            touchListener.onTouch(this, event);
        }
        return true;
    }

    private boolean isLegalOptionState() {
        // Release and slide handlers act only after onPressed really started listening and while
        // permission is not known to be missing.
        return isRecording && hasRecordPermission;
    }

    // 四种状态 的 UI变换
    @Override
    public void onPressed() {
        MediaManager.getInstance().stopPlaying();
        // With permission known to be missing, the press is refused and reset() makes the matching
        // release be ignored.
        if (!hasRecordPermission) {
            Toaster.show(getContext(), R.string.error_no_record_permission);
            reset();
        } else {
            isCancelRecording = false;
            mBeginSpeechTime = System.currentTimeMillis();

            // VoiceManager receives the language's getNuanceAbbr() code and both listener objects.
            VoiceManager.startListening(mSourceLanguageModel.getNuanceAbbr(),
                    xfRecognizerListener, nuanceListener);

            isRecording = true;

            String inputTip = String.format(getResources().getString(R.string.input_lang_tip),
                    mSourceLanguageModel.getLangName());
            showRecording(inputTip, false);
            doVoiceStats("voice_input_press");
        }
    }

    @Override
    public void onPressedRelease() {
        if (isLegalOptionState()) {
            hideRecording();
            // A hold shorter than 300 ms counts as a tap: the session is cancelled and a click
            // stat is logged. For example, a release 250 ms after the press brings no onLoading
            // and no result.
            if (System.currentTimeMillis() - mBeginSpeechTime < 300) {
                Toaster.show(getContext(), R.string.error_press_short);

                VoiceManager.cancel();
                Utils.doStats(mRecResultListener, "action", "voice_input_click");
            } else {
                // A longer hold shows loading and stops listening, so recognition finishes and
                // arrives in one of the listeners.
                mRecResultListener.onLoading();
                VoiceManager.stopListening();
            }
            doVoiceStats("voice_input_release");
            isRecording = false;
        }
    }

    @Override
    public void onSlideUp() {
        if (isLegalOptionState()) {
            // Prompt 5 from getChinesePrompts is shown in the cancel style while the finger is
            // above the slop line.
            showRecording(LanguageData.getInstance().getChinesePrompts()[5], true);
        }
    }

    @Override
    public void onSlideUpRelease() {
        if (isLegalOptionState()) {
            hideRecording();
            // Listening is stopped rather than cancelled; isCancelRecording then makes the
            // listeners discard whatever result arrives.
            VoiceManager.stopListening();
            isCancelRecording = true;
            isRecording = false;
        }
    }

    @Override
    public void onSlideUpAndDown() {
        // The finger came back below the slop line, so the normal tip and style return.
        if (isLegalOptionState()) {
            String inputTip = String.format(getResources().getString(R.string.input_lang_tip),
                    mSourceLanguageModel.getLangName());
            showRecording(inputTip, false);
        }
    }

    private class TouchListener implements OnTouchListener {
        boolean isSlideUp = false;
        /**
         * The slide-up threshold in pixels, read from a dimension resource.
         */
        float mSlideUpSlop = getContext().getResources().getDimension(R.dimen.pull_up_slop);

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Without a network every gesture is ignored. The toast shows only on DOWN, so move
            // events do not repeat it.
            if (!Utils.isNetworkAvailable(getContext())) {
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) {
                    Toaster.show(getContext(), R.string.error_no_network);
                }
                return false;
            }
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    // Each DOWN starts a new gesture: a short vibration, cleared flags, the
                    // pressed look, then onPressed.
                    mVibrator.vibrate(50);
                    isReset = false;
                    isSlideUp = false;
                    setButton(false);
                    onPressed();
                    break;
                case MotionEvent.ACTION_UP:
                    if (!isReset) {
                        setButton(true);
                        if (isSlideUp) {
                            onSlideUpRelease();
                        } else {
                            onPressedRelease();
                        }
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (!isReset) {
                        // getY is measured from the view's top, so -getY is the distance above it.
                        // With a 48 px slop, y = -60 enters slide-up and y = -30 leaves it.
                        // Callbacks fire only on these transitions, not on every move.
                        if (-event.getY() >= mSlideUpSlop && !isSlideUp) {
                            isSlideUp = true;
                            onSlideUp();
                        } else if (-event.getY() < mSlideUpSlop && isSlideUp) {
                            isSlideUp = false;
                            onSlideUpAndDown();
                        }
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture ends like a slide-up release, so the recording is
                    // discarded.
                    if (!isReset) {
                        setButton(true);
                        onSlideUpRelease();
                    }
                    break;
                default:
                    return false;
            }
            // The return value has no effect, because dispatchTouchEvent ignores it and returns
            // true itself.
            return false;
        }
    }


    /**
     * Text and cancel style are updated on every call. The fade-in, and with it the RecordingView
     * countdown started by setVisibility, happens only when the overlay is not already visible.
     */
    private void showRecording(String noticeText, boolean isCancel) {
        mRecordingView.setNoticeText(noticeText);
        mRecordingView.setCancel(isCancel);
        if (mRecordingView.getVisibility() != VISIBLE) {
            fadeInRecording(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The countdown listener is created once and attached after the fade-in. When
                    // time runs out it finishes the recording the same way a normal release does.
                    if (mCountDownListener == null) {
                        mCountDownListener = new RecordingView.CountDownListener() {
                            @Override
                            public void onFinish() {
                                hideRecording();
                                mRecResultListener.onLoading();
                                VoiceManager.stopListening();
                            }
                        };
                    }
                    mRecordingView.setCountDownListener(mCountDownListener);
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
        }
    }

    private RecordingView.CountDownListener mCountDownListener;

    private void fadeInRecording(Animator.AnimatorListener listener) {
        // Visibility is set before the animation runs, and that call starts RecordingView's
        // countdown timer.
        mRecordingView.setVisibility(VISIBLE);
        YDAnimation.builder(YDVoiceFadeInUpAnimator.class)
                .duration(300)
                .addAnimatorListener(listener)
                .playOn(mRecordingView);
    }

    private void hideRecording() {
        // Making the overlay INVISIBLE also cancels its countdown. When it is already hidden
        // nothing happens, so the several hide calls in one session have no further effect.
        if (mRecordingView.getVisibility() == VISIBLE) {
            mRecordingView.setVisibility(INVISIBLE);
        }
    }

    // 统计语音识别
    private void doVoiceStats(String action) {
        Map<String, String> logParams = new HashMap<>();
        // The type is "auto" for auto-detect. Otherwise it is the source getBingAbbr, then "_to_",
        // then the target, so "en" and "fr" give "en_to_fr".
        String localLangFromAbbr = this.mSourceLanguageModel.getBingAbbr();
        logParams.put("action", action);
        if ("auto".equals(mToLanguageAbbr)) {
            logParams.put("type", mToLanguageAbbr);
        } else {
            logParams.put("type", localLangFromAbbr + "_to_" + mToLanguageAbbr);
        }
        // The result listener also serves as the StatsListener that receives these parameters.
        Utils.doStats(mRecResultListener, logParams);
    }

    public void setKeyfrom(String keyfrom) {
        mKeyfrom = keyfrom;
    }

    /**
     * onLoading comes after a normal release or when the countdown ends, onRecSuccess carries the
     * recognized text, and onDismiss follows an empty result or an error.
     */
    public interface OnRecResultListener extends StatsListener {
        void onLoading();

        void onRecSuccess(String recognition);

        void onDismiss();
    }

    /*******************************************************************************
     * 音频变化时handler Runnable
     ******************************************************************************/
    private void startAudioLevelPoll() {
        // The first poll runs right away on the calling thread; after that it keeps re-posting
        // itself.
        audioPoller.run();
    }

    private void stopAudioLevelPoll() {
        // Removes the pending poll, which ends the 50 ms chain.
        handler.removeCallbacks(audioPoller);
    }

}
