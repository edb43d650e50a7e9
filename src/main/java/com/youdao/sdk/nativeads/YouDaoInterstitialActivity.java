/*
 * Shows an interstitial ad in its own activity, built entirely from the extras that createIntent
 * puts on the intent. onCreate sets the window chrome, gets the ad view from getAdView and wraps
 * it in a CloseableLayout sized and centred from the width, height and splash extras. When the
 * skip-button extra is set, it also adds a drawn skip button after a delay. getAdView either loads
 * the HTML body into an HtmlWebView or, for a "local:" string, fetches the image and embeds it as
 * a base64 PNG. The latest instance is kept in a static field for YouDaoInterstitial, and resume,
 * destroy and the back key are reported as broadcast actions.
 */
package com.youdao.sdk.nativeads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.youdao.sdk.other.DeviceInfo;
import com.youdao.sdk.other.HeaderType;
import com.youdao.sdk.other.HtmlWebView;
import com.youdao.sdk.other.Logger2;
import com.youdao.sdk.other.NetworkUtils2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class YouDaoInterstitialActivity extends Activity {


    /**
     * Created in getAdView and destroyed in onDestroy.
     */
    private HtmlWebView mHtmlInterstitialWebView;

    private CloseableLayout mCloseableLayout;

    /**
     * Set in onCreate to the most recently created instance; YouDaoInterstitial reads it to finish
     * the activity, handle clicks and record impressions.
     */
    private static Activity activity;

    public CloseableLayout getmCloseableLayout() {
        return mCloseableLayout;
    }

    public static Activity getActivity() {
        return activity;
    }

    /**
     * Because createIntent adds FLAG_ACTIVITY_NEW_TASK, this can be called with a non-activity
     * context such as the application context.
     */
    public static void start(Context context,String htmlData, int width, int height, boolean isSplash, boolean isClick, boolean isShowCloseButton, boolean isShowSkipButton, int closePosition, boolean isShowStatusBar, boolean isShowTitleBar) {
        Intent intent = createIntent(context, htmlData, width, height, isSplash, isClick, isShowCloseButton, isShowSkipButton, closePosition, isShowStatusBar, isShowTitleBar);
        // addFlags keeps the NEW_TASK flag added in createIntent and adds NO_ANIMATION to the
        // intent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The extra keys must match the ones read in onCreate, getAdView and onResume; the HTML key
     * equals YouDaoInterstitial.HTML_RESPONSE_BODY_KEY.
     */
    static Intent createIntent(Context context, String htmlData, int width, int height, boolean isSplash, boolean isClick, boolean isShowCloseButton, boolean isShowSkipButton, int closePosition, boolean isShowStatusBar, boolean isShowTitleBar) {
        Intent intent = new Intent(context, YouDaoInterstitialActivity.class);
        intent.putExtra("Html-Response-Body", htmlData);
        intent.putExtra("com_youdao_ad_width", width);
        intent.putExtra("com_youdao_ad_height", height);
        intent.putExtra("show_close_button", isShowCloseButton);
        intent.putExtra("show_skip_button", isShowSkipButton);
        intent.putExtra("close_gravity", closePosition);
        intent.putExtra("is_splash", isSplash);
        intent.putExtra("is_click", isClick);
        intent.putExtra("is_show_status_bar", isShowStatusBar);
        intent.putExtra("is_show_title_bar", isShowTitleBar);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Loads the HTML in a detached web view with clicks turned off and treats navigation to the
     * finishLoad URL as the page's signal that it is ready.
     */
    public static void preRenderHtml(Context context, String htmlData, InterstitialAdListener interstitialAdListener, final YouDaoInterstitial interstitial) {
        HtmlWebView mHtmlInterstitialWebView = new HtmlWebView(context);
        mHtmlInterstitialWebView.init();

        mHtmlInterstitialWebView.setClickEnabled(false);
        mHtmlInterstitialWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webview, String url) {
                Logger2.log("Ad event URL: " + url);
                // Only this exact URL marks the interstitial ready and notifies its listener;
                // returning true below for every URL keeps the web view from navigating anywhere.
                if (url.equals("youdao://finishLoad")) {
                    interstitial.setmCurrentInterstitialState(YouDaoInterstitial.InterstitialState.CUSTOM_EVENT_AD_READY);
                    interstitial.getmInterstitialAdListener().onInterstitialLoaded(interstitial);
                }
                return true;
            }
        });

        mHtmlInterstitialWebView.loadHtmlData(htmlData);
    }

    /**
     * In the local case the returned web view starts empty; the image arrives asynchronously and
     * is loaded when onSuccess runs.
     */
    public View getAdView() {
        Intent intent = getIntent();
        String htmlData = intent.getStringExtra(YouDaoInterstitial.HTML_RESPONSE_BODY_KEY);
        mHtmlInterstitialWebView = new HtmlWebView(this,intent.getBooleanExtra("is_splash",false),intent.getBooleanExtra("is_click",true));
        mHtmlInterstitialWebView.init();
        // For example "local:img.png": substring(6) drops the six-character prefix, so "img.png"
        // serves as both the download URL and the key for reading the result map.
        if(htmlData.startsWith("local:")) {
             List<String> pendingImageUrls = new ArrayList<String>();
            final String imageKey = htmlData.substring(6);
            pendingImageUrls.add(imageKey);
            ImageService.get(YouDaoInterstitialActivity.this, pendingImageUrls, new ImageService.ImageServiceListener() {
                @Override
                public void onSuccess(Map<String, Bitmap> imageMap) {
                    Bitmap b = imageMap.get(imageKey);
                    if(b != null) {
                        // The bitmap is inlined as a data URI and wrapped in HTML, so one web view
                        // shows both image ads and HTML ads.
                        mHtmlInterstitialWebView.loadHtmlData(HtmlWebView.wrapHtml("data:image/png;base64," + bitmaptoString(b)));
                    }
                }

                @Override
                public void onFail() {

                }
            });

        } else {
            mHtmlInterstitialWebView.loadHtmlData(HtmlWebView.wrapHtml(htmlData));
        }


        return mHtmlInterstitialWebView;
    }

    /**
     * NO_WRAP keeps the base64 text on one line so it can sit inside a data URI; if an IOException
     * occurs, the returned string is empty.
     */
    public String bitmaptoString(Bitmap bitmap) {
        StringBuffer buf = new StringBuffer();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            baos.flush();
            baos.close();

            buf.append(Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
        } catch (IOException e) {
            e.printStackTrace();
        }
        System.out.println("string.." + buf.length());
        return buf.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned first so that getActivity returns this instance by the time show's delayed
        // impression runnable runs.
        activity = this;
        Intent intent = getIntent();
        // requestWindowFeature must run before setContentView below; a splash ad always hides the
        // title bar, whatever is_show_title_bar says.
        if(intent.getBooleanExtra("is_splash", false) || !intent.getBooleanExtra("is_show_title_bar", false)) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The status bar is handled the same way: a splash ad, or a missing status-bar request,
        // makes the window fullscreen.
        if(intent.getBooleanExtra("is_splash", false) || !intent.getBooleanExtra("is_show_status_bar",false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        View mAdView = getAdView();
        // The gravity int comes from ClosePosition.getGravity in YouDaoInterstitial.show; 0 is
        // used if the extra is absent.
        mCloseableLayout = new CloseableLayout(this,intent.getBooleanExtra("show_close_button", false),
                intent.getBooleanExtra("show_skip_button", false), intent.getIntExtra("close_gravity", 0));
        mCloseableLayout.setOnCloseListener(new CloseableLayout.OnCloseListener() {
            @Override
            public void onClose() {
                finish();
            }
        });

        /**
         * 注意对齐方式
         */
        FrameLayout.LayoutParams lp = null;
        // createIntent always writes is_splash, so this true default matters only for intents
        // built elsewhere; splash mode fills the window.
        if(!intent.getBooleanExtra("is_splash", true)) {
            int mWidth = intent.getIntExtra("com_youdao_ad_width", 0);
            int mHeight = intent.getIntExtra("com_youdao_ad_height", 0);
            Display display = getWindowManager().getDefaultDisplay();
            if(mWidth == 0) {
                mWidth = display.getWidth();
            }

            if(mHeight == 0) {
                mHeight = display.getHeight();
            }

            WindowManager.LayoutParams params = getWindow().getAttributes();
            // Scale is at least 1, so smaller ads are never enlarged, while larger ones shrink
            // evenly to fit. Example: a 1080x1920 display and a 2160x1000 ad give scaleX 2 and
            // scaleY about 0.52, so scale is 2 and the size becomes 1080x500.
            float scale = 1;
            float scaleX = (float) (mWidth*1.0 / display.getWidth());
            float scaleY = (float) (mHeight*1.0 / display.getHeight());
            scale = Math.max(scale, scaleX);
            scale = Math.max(scale, scaleY);
            mWidth = (int) Math.ceil(mWidth/scale);
            mHeight = (int) Math.ceil(mHeight/scale);
            lp = new FrameLayout.LayoutParams(mWidth, mHeight);
        } else {
            lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        }
        // Both the sized and the full-window layout are centred.
        lp.gravity = Gravity.CENTER;



        // The ad view goes inside the closeable layout, and lp sizes that layout within the
        // window.
        mCloseableLayout.addView(mAdView);
        setContentView(mCloseableLayout, lp);

        // Draws a 200x200 bitmap: a translucent black circle of radius 60 at its centre, with the
        // skip label painted in white on top.
        if(intent.getBooleanExtra("show_skip_button", false)) {
            Paint temppPaint = new Paint();
            Bitmap bitmap = Bitmap.createBitmap(200,200, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            temppPaint.setColor(0xff000000);
            temppPaint.setAlpha(40);//设置透明度
            canvas.drawCircle(100, 100, 60, temppPaint);
            temppPaint.setTextSize(45);
            temppPaint.setColor(Color.WHITE);
            canvas.drawText("跳过", 58, 115, temppPaint);

            final ImageView skipButton = new ImageView(this);
            final FrameLayout.LayoutParams skiplp = new FrameLayout.LayoutParams(200,200);
            // Uses the same gravity as the close button.
            skiplp.gravity = intent.getIntExtra("close_gravity", 0);
            skipButton.setImageBitmap(bitmap);
            skipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            // The skip button appears 1000 ms after onCreate, and tapping it finishes the
            // activity, just as onClose does.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mCloseableLayout.addView(skipButton,skiplp);
                }
            }, 1000);
        }

        NetworkUtils2.handleHeader(this, HeaderType.fromHeader(DeviceInfo.getInstance(this).getHeader()));
    }

    /**
     * Set from outside through setClicked and checked in onResume.
     */
    protected boolean isClicked = false;
    public void setClicked(boolean clicked) {
        this.isClicked = clicked;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // A clicked splash ad closes when the user comes back to it. Otherwise every resume,
        // including a return from another app, sends the show action again.
        if(isClicked && intent.getBooleanExtra("is_splash", false)) {
            finish();
        } else {
            InterstitialForwardingBroadcastReceiver.broadcastAction(this, "com.youdao.action.interstitial.show");
        }
    }

    @Override
    protected void onDestroy() {
        // Views are removed and the dismiss action is sent before the web view is destroyed.
        mCloseableLayout.removeAllViews();
        InterstitialForwardingBroadcastReceiver.broadcastAction(this, "com.youdao.action.interstitial.dismiss");
        mHtmlInterstitialWebView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed: it only sends the back action and returns true, so back never
        // finishes this activity by itself. Other keys get the default handling.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            InterstitialForwardingBroadcastReceiver.broadcastAction(this, "com.youdao.action.interstitial.back");
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
