/*
 * Static helpers that open the app's screens: each builds an explicit Intent for a target
 * activity, adds extras under fixed string keys and starts it from the Context, Activity or
 * Fragment passed in. Some helpers first log a click through Stats, some add a slide-up transition
 * right after starting, and some use startActivityForResult so the caller gets a result back under
 * its own request code. The implicit intents for the store page and for scheme URLs are checked
 * with resolveActivity before starting, and sharing hands a prepared TranslatorShareInfo to
 * ShareSDKManager. The class has no fields, so calls depend only on their arguments and on
 * LanguageSelectData.
 */
package com.youdao.translator.common.utils;

import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import com.pgyersdk.feedback.PgyFeedback;
import com.pgyersdk.views.PgyerDialog;
import com.youdao.sharesdk.constant.ShareConsts;
import com.youdao.sharesdk.listener.OnSharePlatformListener;
import com.youdao.translator.R;
import com.youdao.translator.activity.CommonGuideActivity;
import com.youdao.translator.activity.LanguageActivity;
import com.youdao.translator.activity.MainActivity;
import com.youdao.translator.activity.ManualTransActivity;
import com.youdao.translator.activity.NPSActivity;
import com.youdao.translator.activity.SettingActivity;
import com.youdao.translator.activity.SmsTransActivity;
import com.youdao.translator.activity.VersionFeatureActivity;
import com.youdao.translator.activity.VersionListActivity;
import com.youdao.translator.activity.VoiceLanguageListActivity;
import com.youdao.translator.activity.WebviewActivity;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.activity.language.OCRLanguageActivity;
import com.youdao.translator.activity.language.RealVoiceActivity;
import com.youdao.translator.activity.ocr.OCRResultActivity;
import com.youdao.translator.activity.ocr.OCRTransActivity;
import com.youdao.translator.activity.setting.AboutActivity;
import com.youdao.translator.activity.setting.LicenseActivity;
import com.youdao.translator.activity.setting.OfflineDataDownloadActivity;
import com.youdao.translator.activity.trans.EmotionTransActivity;
import com.youdao.translator.activity.trans.TransDetailActivity;
import com.youdao.translator.data.LanguageSelectData;
import com.youdao.translator.data.TranslatorShareInfo;
import com.youdao.translator.data.result.ExtTransResult;

/**
 * intent manager.
 * to redirect to activity.
 */
public class IntentManager {

    public static void startMainActivity(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Same as the plain overload, plus the text under the "input" key; a null input is still put
     * as an extra.
     */
    public static void startMainActivity(Context context, String input) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("input", input);
        context.startActivity(intent);
    }

    /**
     * Each of the four strings goes under its own key ("input", "from", "to", "func"), and null
     * values are put as they are.
     */
    public static void startMainActivity(Context context, String input, String from, String to, String func) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("input", input);
        intent.putExtra("from", from);
        intent.putExtra("to", to);
        intent.putExtra("func", func);
        context.startActivity(intent);
    }

    /**
     * The flag travels under "from_guide_experience"; the other overloads never set that key, so
     * the receiver sees it only from this call.
     */
    public static void startMainActivity(Context context, boolean fromGuide) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("from_guide_experience", fromGuide);
        context.startActivity(intent);
    }

    /**
     * On Lollipop and later, the given view is a shared element named "voiceView", so the
     * transition only links up if the target screen gives a view the same transition name. Older
     * versions start the activity with no animation options.
     */
    public static void startRealVoiceActivity(Activity activity, View view) {
        Intent intent = new Intent(activity, RealVoiceActivity.class);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            activity.startActivity(intent,
                    ActivityOptions.makeSceneTransitionAnimation(activity, view, "voiceView").toBundle());
        } else {
            activity.startActivity(intent);
        }
    }

    /**
     * The one place that sets "type" and "url". The overloads that take no type pass -1.
     */
    private static Intent createWebviewIntent(Context context, String url, int type) {
        Intent intent = new Intent(context, WebviewActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("url", url);
        return intent;
    }

    public static void startWebviewActivity(Context context, String url) {
        context.startActivity(createWebviewIntent(context, url, -1));
    }

    public static void startWebviewActivity(Context context, String url, String title, TranslatorShareInfo shareInfo) {
        Intent intent = createWebviewIntent(context, url, -1);
        intent.putExtra("title", title);
        intent.putExtra("shareInfo", shareInfo);
        context.startActivity(intent);
    }

    public static void startWebviewActivity(Context context, String url, int type, String title, TranslatorShareInfo shareInfo) {
        Intent intent = createWebviewIntent(context, url, type);
        intent.putExtra("title", title);
        intent.putExtra("shareInfo", shareInfo);
        context.startActivity(intent);
    }

    public static void startMarketActivity(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        String url = "market://details?id=" + context.getPackageName();
        Intent localIntent = new Intent("android.intent.action.VIEW");
        localIntent.setData(Uri.parse(url));
        if (localIntent.resolveActivity(packageManager) != null) {
            context.startActivity(localIntent);
        } else {
            Toaster.toast(context, context.getString(R.string.no_market_found));
        }
    }

    public static void startFeedbackActivity(Context context) {
        Stats.doEventStatistics(Stats.StatsType.click, "setting_feedback");
        // The title colour is set before showDialog is called.
        PgyerDialog.setDialogTitleBackgroundColor("#759ab7");
        PgyFeedback.getInstance().showDialog(context);
    }

    public static void startVersionListActivity(Context context) {
        Intent intent = new Intent(context, VersionListActivity.class);
        context.startActivity(intent);
    }

    public static void startFeatureActivity(Context context, String version) {
        Intent intent = new Intent(context, VersionFeatureActivity.class);
        intent.putExtra("version_name", version);
        context.startActivity(intent);
    }

    /**
     * Works out whether the picker edits the target side. If the current target is SELECT_ARRAY[0]
     * (the auto entry), "isLangTo" is always true. Otherwise it is true only when lang equals the
     * current target, so lang must not be null on that path. Example: with the target set to a
     * language X, passing X gives true and passing the source gives false.
     */
    public static void startLanguageSelectActivity(Activity context, String lang) {
        Stats.doEventStatistics(Stats.StatsType.click, "lan_choose");
        String toLang = LanguageSelectData.getTransLangTo();

        Intent intent = new Intent(context, LanguageActivity.class);
        if (LanguageSelectData.SELECT_ARRAY[0].equals(toLang)) {
            intent.putExtra("isLangTo", true);
        } else {
            boolean isLangTo = lang.equals(toLang);
            intent.putExtra("isLangTo", isLangTo);
        }
        // Tells the picker whether it was opened from RealVoiceActivity; any other caller gets
        // false.
        if (context instanceof RealVoiceActivity) {
            intent.putExtra("isRealVoice", true);
        } else {
            intent.putExtra("isRealVoice", false);
        }
        context.startActivity(intent);
        // overridePendingTransition has to come right after startActivity to replace the default
        // animation for this start.
        context.overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
    }

    public static void startVoiceLanguageListActivity(Activity context, boolean isLangTo) {
        Stats.doEventStatistics(Stats.StatsType.click, "lan_choose");
        Intent intent = new Intent(context, VoiceLanguageListActivity.class);
        intent.putExtra("isLangTo", isLangTo);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
    }

    /**
     * For non-photo OCR the isLangTo argument is passed through unchanged. For photo OCR it is
     * forced to true when the stored photo target is the auto entry, whatever the caller passed.
     */
    public static void startOCRLanguageActivity(Activity context, boolean isLangTo, boolean isPhotoOCR) {
        Stats.doEventStatistics(Stats.StatsType.click, "lan_choose");
        Intent intent = new Intent(context, OCRLanguageActivity.class);
        intent.putExtra("isPhotoOCR", isPhotoOCR);
        if (isPhotoOCR) {
            String toLang = LanguageSelectData.getPhotoLangTo();
            if (LanguageSelectData.SELECT_ARRAY[0].equals(toLang)) {
                isLangTo = true;
            }
        }
        intent.putExtra("isLangTo", isLangTo);
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.push_up_in, android.R.anim.fade_out);
    }

    /**
     * The boolean tells OCRTransActivity that the picture came from the camera, and the
     * orientation string is passed through as given.
     */
    public static void startOCRActivityFromCamera(Activity context, String orientation) {
        Intent intent = new Intent(context, OCRTransActivity.class);
        intent.putExtra("ocr_from_camera", true);
        intent.putExtra("pic_orientation", orientation);
        context.startActivity(intent);
    }

    /**
     * The image is passed as the intent's data URI rather than as an extra; "pic_orientation" is
     * still set, but blank, and "ocr_from_camera" is not set.
     */
    public static void startOCRActivityFromUri(Activity context, Uri imageUri) {
        Intent intent = new Intent(context, OCRTransActivity.class);
        intent.setData(imageUri);
        intent.putExtra("pic_orientation", "");
        context.startActivity(intent);
    }

    /**
     * The result comes back to this activity's onActivityResult under requestCode; the four
     * strings are stored under their own keys.
     */
    public static void startOCRResultActivity(Activity context, String input, String output, String lanFrom, String lanTo, int requestCode) {
        Intent intent = new Intent(context, OCRResultActivity.class);
        intent.putExtra("input", input);
        intent.putExtra("output", output);
        intent.putExtra("lanFrom", lanFrom);
        intent.putExtra("lanTo", lanTo);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startOfflineLangActivity(Context context) {
        Stats.doEventStatistics(Stats.StatsType.click, "setting_download");
        Intent intent = new Intent(context, OfflineDataDownloadActivity.class);
        context.startActivity(intent);
    }

    /**
     * The settings screen's result is delivered to the calling activity's onActivityResult under
     * requestCode.
     */
    public static void startSettingActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, SettingActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * A null or empty url shows a placeholder toast and opens nothing; any other url goes to the
     * web view with type -1.
     */
    public static void startActivityCenterActivity(Activity activity, String url) {
        if (TextUtils.isEmpty(url)) {
            Toaster.toast(activity, "正在建设...");
        } else {
            startWebviewActivity(activity, url);
        }
    }

    public static void startSmsTransActivity(Activity activity, String source) {
        Stats.doEventStatistics(Stats.StatsType.click, "menu_msg");
        Intent intent = new Intent(activity, SmsTransActivity.class);
        // The "user_input" extra is left out entirely for null or empty text, so the receiver
        // cannot tell those two cases apart.
        if (!TextUtils.isEmpty(source)) {
            intent.putExtra("user_input", source);
        }
        activity.startActivity(intent);
    }

    public static void startManualTransActivity(Context context) {
        Stats.doEventStatistics(Stats.StatsType.click, "human_button");
        Intent intent = new Intent(context, ManualTransActivity.class);
        context.startActivity(intent);
    }

    public static void startNPSActivity(Context context) {
        Stats.doEventStatistics(Stats.StatsType.click, "setting_nps");
        Intent intent = new Intent(context, NPSActivity.class);
        context.startActivity(intent);
    }

    public static void startAboutActivity(Context context) {
        Stats.doEventStatistics(Stats.StatsType.click, "setting_about");
        Intent intent = new Intent(context, AboutActivity.class);
        context.startActivity(intent);
    }

    /**
     * Only works from a BaseActivity, because ShareSDKManager.getInstance takes one. Any other
     * context gets a toast and returns before the stats call. The default title, content, image
     * and page url come from string resources. The listener then adjusts the content and reports
     * the platform the user picked.
     */
    public static void startShareActivity(Context context) {
        if (!(context instanceof BaseActivity)) {
            Toaster.toast(context, R.string.errcode_deny);
            return;
        }
        Stats.doEventStatistics(Stats.StatsType.click, "setting_share");
        final BaseActivity baseActivity = (BaseActivity) context;

        final String msg = context.getString(R.string.app_share_msg);
        final TranslatorShareInfo shareInfo = new TranslatorShareInfo();
        shareInfo.setTitle(context.getString(R.string.app_share_msg_title));
        shareInfo.setShareContent(context.getString(R.string.app_share_msg_content));
        shareInfo.setImageUrl(context.getString(R.string.default_share_img_url));
        shareInfo.setPageUrl(context.getString(R.string.default_share_url));

        ShareSDKManager.getInstance(baseActivity).shareWebPage(shareInfo, new OnSharePlatformListener() {
            @Override
            public void onSharePlatformClick(int platform) {
                shareInfo.setPlatform(platform);
                // The WeChat timeline replaces both title and content with the shorter
                // app_share_msg text. Every other platform keeps the defaults set above.
                if (platform == ShareConsts.PLATFORM_WEIXIN_TIMELIME) {
                    shareInfo.setTitle(msg);
                    shareInfo.setShareContent(msg);
                    shareMessage(baseActivity, shareInfo, "wechatfriend");
                } else {
                    // Any platform code not listed below keeps the "qq" stats label.
                    String shareType = "qq";
                    switch (platform) {
                        case ShareConsts.PLATFORM_YIXIN:
                            shareType = "yixin";
                            break;
                        case ShareConsts.PLATFORM_YIXIN_TIMELIME:
                            shareType = "yixinfriend";
                            break;
                        case ShareConsts.PLATFORM_WEIXIN:
                            shareType = "wechat";
                            break;
                        case ShareConsts.PLATFORM_SINA:
                            shareType = "sina";
                            break;
                        case ShareConsts.PLATFORM_QZONE:
                            shareType = "qqfriend";
                            break;
                        default:
                            break;
                    }
                    shareMessage(baseActivity, shareInfo, shareType);
                }
            }
        });
    }

    /**
     * Logs the "share_app" event with the platform label before sending, so the label matches the
     * platform stored in shareInfo.
     */
    private static void shareMessage(BaseActivity baseActivity, TranslatorShareInfo shareInfo, String shareType) {
        Stats.doEventStatistics(null, "share_app", shareType);
        ShareSDKManager.getInstance(baseActivity).shareMessage(shareInfo);
    }

    /**
     * Starting through the Fragment delivers the result to the fragment's own onActivityResult.
     * The fragment must be attached, since getActivity() supplies the intent's context.
     */
    public static void startEmotionTransActivity(Fragment context, Uri photoUri, int requestCode, String from) {
        Intent intent = new Intent(context.getActivity(), EmotionTransActivity.class);
        intent.putExtra("image_uri", photoUri);
        intent.putExtra("from", from);
        context.startActivityForResult(intent, requestCode);
    }

    public static void startTransDetailActivity(Context context, ExtTransResult result) {
        // Only a BaseActivity caller is asked to stop its last sound; other contexts go straight
        // to the detail screen.
        if (context instanceof BaseActivity) {
            ((BaseActivity) context).stopLastSoundPlaying();
        }
        Intent intent = new Intent(context, TransDetailActivity.class);
        intent.putExtra("result", result);
        context.startActivity(intent);
    }

    public static void startProxySchemeActivity(Context context, String url) {
        // Any app that handles the url's scheme may open it; with no such app, nothing is
        // started.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Plain start with no extras.
     */
    public static void startLicenseActivity(Context context) {
        Intent intent = new Intent(context, LicenseActivity.class);
        context.startActivity(intent);
    }

    /**
     * The value stored under "guide" is a drawable resource id, passed through unchanged.
     */
    public static void startCommonGuideActivity(Context context, int drawableID) {
        Intent intent = new Intent(context, CommonGuideActivity.class);
        intent.putExtra("guide", drawableID);
        context.startActivity(intent);
    }
}
