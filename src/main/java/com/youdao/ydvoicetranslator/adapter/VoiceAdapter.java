/*
 * Shows VoiceModel entries as left or right chat rows, picking the side from each model's item
 * type. Tapping a row's translation area plays that row's translation audio through MediaManager
 * and animates its wave icon. Only one icon animates at a time, and mPreAnimationView tracks which
 * one. Long-pressing a row opens a shared popup whose buttons report the pressed position to the
 * OnPopupSelectionListener. After playback completes, the source text and then the translation
 * text are scanned for keywords, and a match starts an extra network sound.
 */
package com.youdao.ydvoicetranslator.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.youdao.ydvoicetranslator.R;
import com.youdao.ydvoicetranslator.constant.Consts;
import com.youdao.ydvoicetranslator.model.VoiceModel;
import com.youdao.ydvoicetranslator.voice.MediaManager;
import com.youdao.ydvoicetranslator.voice.VoiceManager;

import java.util.List;

public class VoiceAdapter extends RecyclerView.Adapter<VoiceAdapter.BaseViewHolder> {

    private static final String TAG = VoiceAdapter.class.getSimpleName();

    /**
     * The list is kept by reference, not copied, so changes made by callers show up on the next
     * bind once RecyclerView is notified.
     */
    private List<VoiceModel> mDataSets;
    /**
     * Wave icon of the row that was started last. Play and stop share it, so starting a new row
     * resets the old icon first.
     */
    private ImageView mPreAnimationView;
    /**
     * Item type of the row played last, which picks the left or right wave images. playVoice stops
     * the old icon before it overwrites this value, so the old icon gets the images for its own
     * side.
     */
    private int mItemType = 0;

    private Drawable mFromAvatarBgDrawable;
    private Drawable mToAvatarBgDrawable;

    private PopupWindow mPopupWindow;
    private OnPopupSelectionListener selectionListener;
    /**
     * Position of the row whose popup is open. clickListener reads it when an option is tapped.
     */
    private int mCurrentLongClickPosition;
    private AudioManager mAudioManager;

    /**
     * Horizontal popup offset in pixels. It is computed after the popup content first lays out and
     * is clamped to the range 0 to 100.
     */
    private int mPopX = 0;

    /**
     * One-shot flag, set by markCurrentDataPlayAnimation and cleared by the next bind.
     */
    private boolean mCurrentDataPlayAnimation = false;

    public VoiceAdapter(List<VoiceModel> data, OnPopupSelectionListener listener) {
        mDataSets = data;
        this.selectionListener = listener;
    }


    /**
     * 根据itemType展示不同的ItemView 并根据itemType传递的值展示不同的内容 设置不同的头像资源
     */
    @Override
    public int getItemViewType(int position) {
        VoiceModel dataBean = mDataSets.get(position);
        // The value must be 0 or 1, because onCreateViewHolder handles only those two types and
        // leaves the holder null for any other value.
        return dataBean.getAbbrModel().getItemType();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = null;
        BaseViewHolder baseViewHolder = null;
        if (viewType == 0) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_voice_item_left, parent, false);
            baseViewHolder = new LeftViewHolder(rootView);
        } else if (viewType == 1) {
            rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_voice_item_right, parent, false);
            baseViewHolder = new RightViewHolder(rootView);
        }
        return baseViewHolder;
    }

    @Override
    public void onBindViewHolder(final BaseViewHolder holder, final int position) {
        VoiceModel dataBean = mDataSets.get(position);

        // Shows the first character of the language name. An empty name would make substring
        // throw.
        holder.getAvatarView().setText(dataBean.getAbbrModel().getLangName().substring(0, 1));
        holder.getSourceTV().setText(dataBean.getSourceStr());
        holder.getTranslationTV().setText(dataBean.getTranslationStr());

        // Listeners are set again on every bind, so the captured position and wave icon belong to
        // the data this row currently shows.
        holder.getTranslationLayout().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playVoice(holder.getWaveIV(), position);
            }
        });


        // The translation area and the whole row open the same popup, both anchored to the row
        // view.
        holder.getTranslationLayout().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCopyPopupWindow(holder.getItemView(), position);
                return true;
            }
        });

        holder.getItemView().setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showCopyPopupWindow(holder.getItemView(), position);
                return true;
            }
        });

        // The first row bound after markCurrentDataPlayAnimation plays on its own. The flag is
        // cleared first, so only that one row plays.
        if (mCurrentDataPlayAnimation) {
            mCurrentDataPlayAnimation = false;
            playVoice(holder.getWaveIV(), position);
        }
    }


    @Override
    public int getItemCount() {
        return mDataSets.size();
    }

    ////-----------------浮层选项点击-----------------//////
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The popup is closed before the listener is called.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }

            // This popup always reports copy with copyAll set to true.
            if (v.getId() == R.id.tv_copy_all) {
                selectionListener.onCopyClick(mCurrentLongClickPosition, true);
            } else if (v.getId() == R.id.tv_edit_translation) {
                selectionListener.onEditClick(mCurrentLongClickPosition);
            } else if (v.getId() == R.id.tv_clear_all) {
                selectionListener.onClearAllClick(mCurrentLongClickPosition);
            } else if (v.getId() == R.id.tv_delete) {
                selectionListener.onDeleteClick(mCurrentLongClickPosition);
            }
        }
    };

    public void setAvatarFromBgDrawable(Drawable drawable) {
        this.mFromAvatarBgDrawable = drawable;
    }

    public void setAvatarToBgDrawable(Drawable drawable) {
        this.mToAvatarBgDrawable = drawable;
    }


    public interface OnPopupSelectionListener {
        void onCopyClick(int position, boolean copyAll);

        void onEditClick(int position);

        void onClearAllClick(int position);

        void onDeleteClick(int position);
    }

    ///---------------编辑/复制/全部复制/清空/删除浮层-----------------///

    /**
     * 展示长按Item编辑复制浮层
     */
    private void showCopyPopupWindow(View view, final int position) {
        mCurrentLongClickPosition = position;

        // The popup and its content are built on the first long press and then reused. Later
        // presses only store the position and show the popup again.
        if (mPopupWindow == null) {
            final View contentView = LayoutInflater.from(view.getContext()).inflate(R.layout.view_popup_copy, null, true);
            contentView.findViewById(R.id.tv_copy_all).setOnClickListener(clickListener);
            contentView.findViewById(R.id.tv_edit_translation).setOnClickListener(clickListener);
            contentView.findViewById(R.id.tv_clear_all).setOnClickListener(clickListener);
            contentView.findViewById(R.id.tv_delete).setOnClickListener(clickListener);

            // measure(0, 0) passes UNSPECIFIED specs, so the content gets a natural size before
            // the window is created.
            contentView.measure(0, 0);
            mPopupWindow = new PopupWindow(contentView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, (int) view.getContext().getResources().getDimension(R.dimen.pop_up_height)/*布局固定高度适配*/,
                    true);
            // A transparent background together with setOutsideTouchable lets a touch outside the
            // popup close it.
            mPopupWindow.setBackgroundDrawable(ContextCompat.getDrawable(view.getContext(),
                    android.R.color.transparent));
            mPopupWindow.setOutsideTouchable(true);

            // Runs after the content is first laid out, when its width is known. It removes
            // itself, so the offset is computed only once.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Parent width minus popup width, then clamped. For example, 1080 − 600 = 480
                    // is clamped to 100, and 1080 − 1200 = −120 is clamped to 0.
                    mPopX = ((ViewGroup) view.getParent()).getWidth() - mPopupWindow.getContentView().getWidth();
                    if (mPopX < 0) {
                        mPopX = 0;
                    } else if (mPopX > 100) {
                        mPopX = 100;
                    }

                    //重新确定气泡位置
                    mPopupWindow.dismiss();
                    // The first show used the old mPopX, so the popup is shown again here at the
                    // clamped offset.
                    showPopWindow(view);

                }
            });
        }
        showPopWindow(view);
    }

    /**
     * 显示长按浮层
     */
    private void showPopWindow(View view) {
        int popHeight = 65;//浮层默认固定高度

        // yTop is the row's top inside its parent, floored at 0. viewY keeps the top only when it
        // is negative (row scrolled partly out), and is 0 otherwise.
        int yTop = (int) (view.getY() < 0 ? 0 : view.getY());

        float viewY = view.getY() > 0 ? 0 : view.getY();

        //Item的Y值为负数时垂直偏移
        int yOff = (int) (view.getHeight() + viewY + popHeight);

        // 顶部空间不足时重新计算Y的偏移
        if (yTop < popHeight) {
            // With less room above than popHeight, the popHeight term is dropped. For a row at y
            // 40 with height 100, yOff is 140, so the popup top lands at 140 − 140 = 0, the
            // parent's top.
            yOff = (int) (yTop + view.getHeight() + (view.getY() > 0 ? 0 : view.getY()));
        }

        // showAsDropDown places the popup top at the row's bottom plus the offset. For a row at y
        // 200 with height 100, yOff is 165, so the top lands at 300 − 165 = 135, 65 above the row.
        mPopupWindow.showAsDropDown(view, mPopX, -yOff);// 传入负值，向上偏移显示
    }

    private void stopAnimation(ImageView imageView) {
        // Only an AnimationDrawable is stopped. The icon is then reset to the static wave image
        // for the side held in mItemType.
        if (imageView.getDrawable() instanceof AnimationDrawable) {
            AnimationDrawable drawable = ((AnimationDrawable) imageView.getDrawable());
            drawable.stop();
        }
        if (mItemType == 0) {
            imageView.setImageResource(R.drawable.ic_voice_wave_left3);
        } else {
            imageView.setImageResource(R.drawable.ic_voice_wave_right3);
        }
    }

    /**
     * Stops only the icon animation. It does not touch MediaManager playback.
     */
    public void stopAnimation() {
        if (mPreAnimationView != null) {
            stopAnimation(mPreAnimationView);
        }
    }

    public void playVoice(final ImageView imageView, int position) {
        //正在语音识别时，不可播放
        if (VoiceManager.getSpeechRecognizer().isListening()) {
            return;
        }

        // 停止上次播放的动画
        if (mPreAnimationView != null) {
            stopAnimation(mPreAnimationView);
        }

        //如果点击的是同一个，进行停止/播放操作
        if (mPreAnimationView == imageView && MediaManager.getInstance().isPlaying()) {
            // Tapping the row that is playing stops its audio, and its icon was already reset
            // above, so a second tap acts as a toggle.
            MediaManager.getInstance().stopPlaying();
        } else {
            // Any other row, or the same row while idle, starts its translation audio.
            mPreAnimationView = imageView;
            final VoiceModel voiceModel = mDataSets.get(position);

            mItemType = voiceModel.getAbbrModel().getItemType();
            // Fetched on every play. The prepared, completion and error callbacks below use it.
            mAudioManager = (AudioManager) imageView.getContext().getSystemService(Context.AUDIO_SERVICE);

            MediaManager.getInstance().startPlaying(voiceModel.getTranslationVoicePath(),
                    new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            if (mItemType == 0) {
                                imageView.setImageResource(R.drawable.voice_wave_left_playing);
                            } else {
                                imageView.setImageResource(R.drawable.voice_wave_right_playing);
                            }

                            // Focus is requested only after prepare succeeds, and it is given up
                            // on completion or on error.
                            mAudioManager.requestAudioFocus(null, AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);

                            // The cast relies on the playing drawables set just above being
                            // AnimationDrawable resources.
                            AnimationDrawable drawable = ((AnimationDrawable) imageView.getDrawable());
                            drawable.start();
                        }
                    }, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            stopAnimation(imageView);
                            mAudioManager.abandonAudioFocus(null);
                            // Skips the keyword check when the list has shrunk below the played
                            // index, for example after rows are deleted during playback. The
                            // translation is checked only if the source matched nothing.
                            if (position < mDataSets.size()) {
                                if (!checkVoiceEgg(voiceModel.getSourceStr())) {
                                    checkVoiceEgg(voiceModel.getTranslationStr());
                                }
                            }
                        }
                    }, new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            stopAnimation(imageView);
                            mAudioManager.abandonAudioFocus(null);
                            // Returning true marks the error as handled, so MediaPlayer does not
                            // also call the completion listener.
                            return true;
                        }
                    });
        }
    }

    /**
     * Returns at the first key found as a case-insensitive substring and plays the URL at the same
     * index, so VOICE_EGGS_KEYS and VOICE_EGGS_URLS must stay aligned by index.
     */
    private boolean checkVoiceEgg(String trans) {
        for (int i = 0; i < Consts.VOICE_EGGS_KEYS.length; i++) {
            if (trans.toLowerCase().contains(Consts.VOICE_EGGS_KEYS[i].toLowerCase())) {
                MediaManager.getInstance().startPlayingNetAudio(Consts.VOICE_EGGS_URLS[i], null, null, null);
                return true;
            }
        }
        return false;
    }


    /**
     * Looks up the views that both row layouts share, so each layout must define all of these ids.
     */
    public class BaseViewHolder extends RecyclerView.ViewHolder {

        private final TextView avatarView;
        private final TextView mSourceTV;
        private final TextView mTranslationTV;
        private final View mItemView;
        private final ImageView mWaveIV; //声波图标
        private final View mTranslationLayout;

        public BaseViewHolder(View itemView) {
            super(itemView);
            mItemView = itemView;
            avatarView = (TextView) itemView.findViewById(R.id.tv_avatar);
            mSourceTV = (TextView) itemView.findViewById(R.id.tv_source);
            mTranslationTV = (TextView) itemView.findViewById(R.id.tv_translation);
            mTranslationLayout = itemView.findViewById(R.id.rl_translation_layout);
            mWaveIV = (ImageView) itemView.findViewById(R.id.iv_wave);
        }

        public TextView getAvatarView() {
            return avatarView;
        }

        public TextView getSourceTV() {
            return mSourceTV;
        }

        public TextView getTranslationTV() {
            return mTranslationTV;
        }

        public View getItemView() {
            return mItemView;
        }

        public View getTranslationLayout() {
            return mTranslationLayout;
        }

        public ImageView getWaveIV() {
            return mWaveIV;
        }
    }

    public class LeftViewHolder extends BaseViewHolder {
        public LeftViewHolder(View itemView) {
            super(itemView);
            // Created on the first left holder and then shared by every left row, unless
            // setAvatarFromBgDrawable supplied one. Setting it after holders exist does not update
            // their backgrounds.
            if (mFromAvatarBgDrawable == null) {
                mFromAvatarBgDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_voice_from);
            }
            getAvatarView().setBackgroundDrawable(mFromAvatarBgDrawable);
        }
    }

    public class RightViewHolder extends BaseViewHolder {
        public RightViewHolder(View itemView) {
            super(itemView);
            // Same lazy, shared setup as the left holder, using the right-side drawable.
            if (mToAvatarBgDrawable == null) {
                mToAvatarBgDrawable = ContextCompat.getDrawable(itemView.getContext(), R.drawable.ic_voice_to);
            }
            getAvatarView().setBackgroundDrawable(mToAvatarBgDrawable);
        }
    }

    /**
     * Takes effect at the next onBindViewHolder call, whichever row that call binds.
     */
    public void markCurrentDataPlayAnimation() {
        mCurrentDataPlayAnimation = true;
    }
}
