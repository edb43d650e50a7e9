/*
 * Builds one ad view from the AdInfo given at construction, choosing the picture layout or the
 * text-only layout by isPicAd. The picture branch fills the title and subtitle, starts an image
 * load through GlideClient and records an impression on the image view with the given
 * NativeResponse. The text branch sets only the title and never touches the response.
 */
package com.youdao.translator.view.trans;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.youdao.sdk.nativeads.NativeResponse;
import com.youdao.translator.R;
import com.youdao.translator.common.glide.GlideClient;
import com.youdao.translator.data.result.AdInfo;

/**
 * 定义广告view, 这里分为纯文字和图片文字共两种
 */
public class AdViewContainer {

    private AdInfo mInfo;
    private Context mContext;

    public AdViewContainer(Context context, AdInfo info){
        mInfo = info;
        mContext = context;
    }

    public View getAdView(NativeResponse nativeResponse) {
        View mContainer = null;

        if (mInfo.isPicAd()) {
            // Inflated with no parent, so the returned view is detached and the caller must add it
            // to a container.
            mContainer = View.inflate(mContext, R.layout.view_pic_ad, null);
            TextView title = (TextView)mContainer.findViewById(R.id.ad_view_title);
            title.setText(mInfo.getTitle());
            ImageView picView = (ImageView) mContainer.findViewById(R.id.ad_view_pic);
            GlideClient.GlideConfig config = new GlideClient.GlideConfig(mContext);
            config.setImageUrl(mInfo.getImagePath()).setImageView(picView)
                    .setPlaceHolder(-1).setScaleType(1);
            GlideClient.getInstance().setConfig(config).loadImage();
            // The impression is recorded as soon as the view is built, before the caller attaches
            // it. Only picture ads record one here.
            nativeResponse.recordImpression(picView);
            TextView subTitle = (TextView)mContainer.findViewById(R.id.ad_view_subtitle);
            subTitle.setText(mInfo.getSubtitle());
        } else {
            mContainer = View.inflate(mContext, R.layout.view_text_ad, null);
            TextView title = (TextView)mContainer.findViewById(R.id.ad_view_title);
            title.setText(mInfo.getTitle());
        }

        return mContainer;
    }
}
