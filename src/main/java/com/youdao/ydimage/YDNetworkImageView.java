/*
 * A Volley NetworkImageView that reads a placeholder resource and an image URI from XML attributes
 * and plays an animation each time a bitmap is set. The constructor starts loading through
 * VolleyManager's shared ImageLoader only when VolleyManager is already initialized; otherwise the
 * URL must be set later in code. The animation defaults to R.anim.image_load_animation and can be
 * replaced or switched off.
 */
package com.youdao.ydimage;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.youdao.library.R;
import com.youdao.ydinternet.VolleyManager;
import com.android.volley.toolbox.NetworkImageView;

public class YDNetworkImageView extends NetworkImageView {
    private Animation animation;
    private boolean isAnimation;

    public YDNetworkImageView(Context context) {
        this(context, null);
    }

    public YDNetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YDNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.WebImageView);
        // A missing placeholder attribute yields 0.
        int defaultId = a.getResourceId(R.styleable.WebImageView_placeholder, 0);
        // getNonResourceString returns null when the attribute is a resource reference, so only a
        // literal string URI starts a load here.
        String uri = a.getNonResourceString(R.styleable.WebImageView_uri);
        a.recycle();
        setDefaultImageResId(defaultId);
        if (!TextUtils.isEmpty(uri) && VolleyManager.isInit()) {
            setImageUrl(uri, VolleyManager.getInstance().getImageLoader());
        }
        isAnimation = true;
        animation = AnimationUtils.loadAnimation(context, R.anim.image_load_animation);
    }


    @Override
    public void setImageBitmap(Bitmap bm) {
        // Runs on every setImageBitmap call, including a null bitmap, and starts before the bitmap
        // is applied.
        startAnimation();
        super.setImageBitmap(bm);
    }

    public boolean isAnimation() {
        return isAnimation;
    }

    public void setIsAnimation(boolean isAnimation) {
        this.isAnimation = isAnimation;
    }

    public void setImageAnimation(Animation animation) {
        this.animation = animation;
    }

    public Animation getImageAnimation() {
        return animation;
    }

    private void startAnimation() {
        // Skips when the animation was set to null or animation is disabled.
        if (animation != null && isAnimation) {
            startAnimation(animation);
        }
    }
}
