/*
 * Inflates the layout named by a ViewBinder and fills it from a NativeResponse, with special
 * sizing and binding for Facebook's MediaView. createAdView keeps the context that update later
 * uses to read the display size, so it must be called before a MediaView is rendered. renderAdView
 * fills the title, text, call to action and images first, then each extra view bound in the
 * ViewBinder, and then makes the view visible.
 */
package com.youdao.sdk.nativeads;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.NativeViewHolder;

import java.util.WeakHashMap;

public class FacebookNativeAdRenderer implements YouDaoAdRenderer<NativeResponse> {

    private final ViewBinder mViewBinder;
    /**
     * Weak keys let entries disappear once their views are garbage collected.
     */
    private final WeakHashMap<View, NativeViewHolder> mViewHolderMap;
    /**
     * Set only by createAdView; update reads it when it sizes a MediaView.
     */
    private Context mContext;

    public FacebookNativeAdRenderer(final ViewBinder viewBinder) {
        mViewBinder = viewBinder;
        mViewHolderMap = new WeakHashMap<View, NativeViewHolder>();
    }

    @Override
    public View createAdView(final Context context, final ViewGroup parent) {
        mContext = context;
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(mViewBinder.layoutId, parent, false);
    }

    @Override
    public void renderAdView(final View view, final NativeResponse nativeResponse) {
        populateConvertViewSubViews(view, nativeResponse, mViewBinder);
        view.setVisibility(View.VISIBLE);
    }

    NativeViewHolder getOrCreateNativeViewHolder(final View view,
                                                 final ViewBinder viewBinder) {
        NativeViewHolder viewHolder = mViewHolderMap.get(view);
        if (viewHolder == null) {
            mViewHolderMap.put(view, viewHolder);
        }

        return viewHolder;
    }



    /**
     * Standard fields are filled before extras, so an extra bound to the same view id overwrites
     * the standard content.
     */
    private void populateConvertViewSubViews(View view, NativeResponse nativeViewResponse, ViewBinder viewBinder) {
        update(view, viewBinder, nativeViewResponse);
        updateExtras(view, nativeViewResponse, viewBinder);
    }

    /*
    * Fills the title, text and call to action views and loads the images.
    * A MediaView as main image is sized after the cover image and bound to the Facebook ad.
    * */

    void update(final View view, final ViewBinder viewBinder, final NativeResponse nativeResponse) {

        final TextView titleView = (TextView) view.findViewById(viewBinder.titleId);
        final TextView textView = (TextView) view.findViewById(viewBinder.textId);
        final TextView callToActionView = (TextView) view.findViewById(viewBinder.callToActionId);
        final View mainImageView = view.findViewById(viewBinder.mainImageId);
        final ImageView iconImageView = (ImageView) view.findViewById(viewBinder.iconImageId);

        addTextView(titleView, nativeResponse.getTitle());
        // post runs after layout, so getLineCount reflects how the title actually wrapped. A title
        // of two or more lines limits the body to one line, otherwise the body gets two. textView
        // must exist whenever titleView does.
        if (titleView != null) titleView.post(new Runnable() {
            @Override
            public void run() {
                if (titleView.getLineCount() >= 2) {
                    textView.setMaxLines(1);
                } else {
                    textView.setMaxLines(2);
                }
            }
        });

        addTextView(textView, nativeResponse.getText());
        addTextView(callToActionView, nativeResponse.getCallToAction());
        // A plain ImageView goes through the SDK image loader; a MediaView is sized and bound
        // directly to the Facebook ad.
        if (mainImageView instanceof ImageView) {
            nativeResponse.loadMainImage((ImageView) mainImageView);
        } else if (mainImageView instanceof MediaView) {
            // This works only for responses built by FacebookNative, which stores the NativeAd
            // under this key; its cover image must also be non-null.
            NativeAd nativeAd = (NativeAd)nativeResponse.getExtra(FacebookNative.FACEBOOK_STYLE);
            MediaView mediaView = (MediaView)mainImageView;
            NativeAd.Image image =  nativeAd.getAdCoverImage();
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            Display display =  ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            int sWidth = displayMetrics.widthPixels;
            int sHeight = displayMetrics.heightPixels;
            int mWidth = mediaView.getLayoutParams().width;
            // A negative width means MATCH_PARENT or WRAP_CONTENT, and it is replaced by the full
            // screen width.
            if (mWidth<0) {
                mWidth = sWidth;
            }
            int mHeight = mediaView.getLayoutParams().height;
            if (mHeight<0) {
                // The cover image's aspect ratio is kept against the screen width and capped at a
                // third of the screen height. For example, a 1200x628 image on a 1080x1920 screen
                // gives 628 * 0.9 = 565, below the cap of 640, so the height is 565.
                mHeight = (int) (imageHeight * ((double)sWidth / imageWidth));
                mHeight = Math.min(mHeight , sHeight/3);
            }
            ViewGroup.LayoutParams layoutParams = mediaView.getLayoutParams();
            // New params match the parent's likely layout type and carry only width and height;
            // rules or margins from the old params are not copied.
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                layoutParams=new RelativeLayout.LayoutParams(mWidth, mHeight);
            }else if (layoutParams instanceof FrameLayout.LayoutParams) {
                layoutParams=new FrameLayout.LayoutParams(mWidth, mHeight);
            } else {
                layoutParams=new LinearLayout.LayoutParams(mWidth, mHeight);
            }
            // If setting the params throws, the exception is printed and the ad is still bound to
            // the MediaView.
            try {
                mediaView.setLayoutParams(layoutParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mediaView.setNativeAd(nativeAd);
        }
        // The icon is loaded no matter which kind of main image view was found.
        nativeResponse.loadIconImage(iconImageView);
    }

    void updateExtras(final View view, final NativeResponse nativeResponse,
                      final ViewBinder viewBinder) {

        // Each extra key maps to a view id. Image views are cleared before loading and text views
        // are cleared before setting, so a reused view never shows stale content; a text extra
        // that is not a String leaves the view empty.
        for (final String key : viewBinder.extras.keySet()) {
            final View v = view.findViewById(viewBinder.extras.get(key));

            final Object value = nativeResponse.getExtra(key);

            if (v instanceof ImageView) {
                ((ImageView) v).setImageDrawable(null);
                nativeResponse.loadExtrasImage(key, (ImageView) v);
            } else if (v instanceof TextView) {
                ((TextView) v).setText(null);

                if (value instanceof String) {
                    addTextView((TextView) v, (String) value);
                }
            } else {
                Logger2.log("View bound to " + key + " should be an instance of TextView " +
                        "or ImageView.");
            }
        }
    }

    /**
     * The view is cleared before the null check, so null text leaves an empty view instead of the
     * old text; a null view is only logged.
     */
    private void addTextView(final TextView textView, final String text) {
        if (textView == null) {
            Logger2.log("Attempted to add text (" + text + ") to null TextView.");
        } else {
            textView.setText(null);
            if (text == null) {
                Logger2.log("Attempted to set TextView contents to null.");
            } else {
                textView.setText(text);
            }
        }
    }
}
