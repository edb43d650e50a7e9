/*
 * Loads a remote image into an ImageView through Glide, driven by a settings object. Callers build
 * a GlideConfig with chained setters, pass it to the single shared GlideClient with setConfig,
 * then call loadImage, which reads each setting at that moment and starts the request. Because
 * there is one client instance holding one config, the config set last is the one any later
 * loadImage uses, whoever set it.
 */
package com.youdao.translator.common.glide;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.youdao.translator.R;
import com.youdao.translator.common.utils.YLog;

/**
 * Function:加载图片的类
 */
public class GlideClient {
    /**
     * Created lazily by the synchronized getInstance and shared by every caller.
     */
    private static GlideClient instance = null;
    /**
     * Stays set across loadImage calls until replaced; while it is null, loadImage only writes a
     * log line.
     */
    private GlideConfig config = null;

    private GlideClient() {
    }

    /**
     * @return Function:单例模式
     */
    public static synchronized GlideClient getInstance() {
        if (instance == null) {
            instance = new GlideClient();
        }
        return instance;
    }

    /**
     * Function:图片加载的配置
     */
    public static class GlideConfig {
        private ImageView mImageView;

        /**
         * Shown while the image loads; setting it to -1 makes loadImage skip the placeholder call.
         */
        private int mPlaceHolder = R.drawable.ic_launcher;

        private Context mContext;

        private String mImageUrl;

        /**
         * Optional extra bitmap transform; null means loadImage adds none.
         */
        private BitmapTransformation mTransformation = null;

        public final static int SCALE_TYPE_CENTER_CROP = 0;
        public final static int SCALE_TYPE_FIT_CENTER = 1;
        /**
         * A value other than the two constants makes loadImage apply neither scale call again, so
         * the center crop it always sets first stays in effect.
         */
        private int scaleType = SCALE_TYPE_CENTER_CROP;


        /**
         * 加载图片配置
         *
         * @param mContext
         */
        public GlideConfig(Context mContext) {
            // Passed to Glide.with when the request is built, so it must still be usable at
            // loadImage time.
            this.mContext = mContext;
        }

        /**
         * @return Function:得到上下文
         */
        public Context getContext() {
            return this.mContext;
        }

        /**
         * @return Function:得到占位图
         */
        public int getPlaceHolder() {
            return this.mPlaceHolder;
        }

        /**
         * Function:设置占位图片
         *
         * @param mPlaceHolder
         * @return
         */
        public GlideConfig setPlaceHolder(int mPlaceHolder) {
            this.mPlaceHolder = mPlaceHolder;
            return this;
        }

        /**
         * @return Function:得到加载图片的容器
         */
        public ImageView getImageView() {
            return mImageView;
        }

        /**
         * Function:设置加载图片的容器
         *
         * @param mImageView
         * @return
         */
        public GlideConfig setImageView(@NonNull ImageView mImageView) {
            this.mImageView = mImageView;
            return this;
        }

        /**
         * @return Function:得到图片的url
         */
        public String getImageUrl() {
            return mImageUrl;
        }

        /**
         * Function:加载图片的URl
         *
         * @param mImageUrl
         * @return
         */
        public GlideConfig setImageUrl(@NonNull String mImageUrl) {
            this.mImageUrl = mImageUrl;
            return this;
        }

        /**
         * @return Function:得到图片的转换器
         */
        public BitmapTransformation getTransformation() {
            return mTransformation;
        }

        /**
         * Function:设置图片显示转换器--
         * BlurTransformation:模糊图片
         * CropCircleTransformation:剪切成圆形
         * RoundedCornersTransformation:圆角矩形
         *
         * @param mTransformation
         * @return
         */
        public GlideConfig setTransformation(@NonNull BitmapTransformation mTransformation) {
            this.mTransformation = mTransformation;
            return this;
        }

        public int getScaleType() {
            return this.scaleType;
        }

        public GlideConfig setScaleType(int scaleType) {
            this.scaleType = scaleType;
            return this;
        }
    }

    /**
     * Function:将图片设置到配置对象
     *
     * @param config
     * @return
     */
    public GlideClient setConfig(GlideConfig config) {
        this.config = config;
        return this;
    }

    /**
     * Function:加载图片方法
     * 默认设置--
     * 将图片按照CENTER_CROP显示到ImageView上
     */
    public void loadImage() {
        if (config != null) {
            try {
                // Any exception from Glide or the config getters is caught below and logged, so
                // loadImage never throws to its caller.
                RequestManager requester = Glide.with(config.getContext());
                // An empty or null URL ends here with a log line: no request is made and the
                // placeholder is not shown.
                if (!TextUtils.isEmpty(config.getImageUrl())) {
                    DrawableTypeRequest<String> drawableTypeRequest = requester.load(config.getImageUrl());
                    // Center crop is set up front as the default; the scale-type branch below may
                    // switch it to fitCenter.
                    DrawableRequestBuilder<String> centerCrop = drawableTypeRequest.centerCrop();
                    if (config.getPlaceHolder() != -1) {
                        centerCrop.placeholder(config.getPlaceHolder());
                    }

                    if (config.getScaleType() == GlideConfig.SCALE_TYPE_CENTER_CROP) {
                        centerCrop.centerCrop();
                    } else if (config.getScaleType() == GlideConfig.SCALE_TYPE_FIT_CENTER) {
                        centerCrop.fitCenter();
                    }

                    if (config.getTransformation() != null) {
                        centerCrop.transform(config.getTransformation());
                    }
                    // Without a target view the built request is dropped and only a log line is
                    // written.
                    if (config.getImageView() != null) {
                        centerCrop.into(config.getImageView());
                    } else {
                        YLog.d("load ImageView is null !");
                    }
                } else {
                    YLog.d("load ImageUrl is null !");
                }
            } catch (Exception e) {
                e.printStackTrace();
                YLog.exception(e, "GlideClient loadImage error", 30);
            }

        } else {
            YLog.d("A config must be set before loadImage()!");
        }
    }
}
