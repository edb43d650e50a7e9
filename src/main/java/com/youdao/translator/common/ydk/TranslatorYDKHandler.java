/*
 * Bridges calls from a web page's JS SDK to native features of the app: device and user info,
 * voice recording and playback, picking, previewing, uploading and downloading images, sharing,
 * login, statistics logging, and proxied HTTP requests. Each call arrives with a Message, and
 * replies go back through the TranslatorYDKManager passed in at construction. Calls that open
 * another screen (login, gallery, camera) keep their Message in a field until onActivityResult,
 * which the host Activity or Fragment must forward, answers it. Network calls run on OkHttp's
 * background threads under sequence tags kept in mRequestTags, so cancelRequests and onDestroy can
 * cancel whatever is still in flight.
 */
package com.youdao.translator.common.ydk;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.youdao.TranslatorApplication;
import com.youdao.jssdk.HandlerCallback;
import com.youdao.jssdk.common.util.JsonUtils;
import com.youdao.jssdk.common.util.YDKUtils;
import com.youdao.jssdk.jsbridge.entity.Message;
import com.youdao.jssdk.model.AjaxInfo;
import com.youdao.jssdk.model.ImageInfo;
import com.youdao.jssdk.model.ProductInfo;
import com.youdao.jssdk.model.ShareInfo;
import com.youdao.jssdk.model.UserInfo;
import com.youdao.translator.R;
import com.youdao.translator.activity.PicViewActivity;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.activity.LoginActivity;
import com.youdao.translator.common.constant.Config;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.AudioPlayer;
import com.youdao.translator.common.utils.ShareSDKManager;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.common.utils.Utils;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.data.TranslatorShareInfo;
import com.youdao.translator.fragments.base.BaseFragment;
import com.youdao.ydaccount.login.YDLoginManager;
import com.youdao.ydaccount.login.YDUserManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host passed to the constructor is expected to be an Activity or a Fragment. Most methods
 * resolve an Activity from it before touching the UI and skip that work when neither type matches.
 */
public class TranslatorYDKHandler implements HandlerCallback, OnActivityResultListener {
    private static final String TAG =TranslatorYDKHandler.class.getSimpleName();

    /**
     * Request codes must stay distinct, because onActivityResult switches on them to find which
     * stored Message to answer.
     */
    public static final int REQUEST_LOGIN = 2;
    /**
     * Gallery picks and camera shots share one branch in onActivityResult and differ only in where
     * the image path comes from.
     */
    public static final int REQUEST_CODE_SELECT_IMAGE = 8;
    public static final int REQUEST_CODE_TAKE_PICTURE = 9;
    /**
     * Fixed name in the external storage root, so each camera capture reuses and overwrites the
     * same file.
     */
    public static final String TEMP_PHOTO_FILE_NAME = "temp_photo.jpg";
    public static final String IMAGE_UPLOAD_URL = "http://www.translator.example/ydk/image/upload";
    public static final String IMAGE_DOWNLOAD_URL = "http://www.translator.example/ydk/image/";


    /**
     * Pending chooseImage call, set before the dialog opens and answered and cleared in
     * onActivityResult.
     */
    private Message mChooseImageMessage;
    /**
     * Pending login call, answered in onActivityResult under REQUEST_LOGIN.
     */
    private Message mLoginMessage;
    private Message mVoiceMessage;
    private TranslatorYDKManager mYdkManager;
    /**
     * Held weakly so this handler does not keep a destroyed screen alive; once it is collected,
     * get() returns null, every instanceof check fails, and the UI step is skipped.
     */
    private WeakReference<?> mAttach;
    /**
     * Last share request flagged as silent, handed out later by getShareData instead of being
     * shared at once.
     */
    private ShareInfo mShareInfo;
    private String mSource;
    /**
     * Sequence tags of every request started through enqueue or handleResponse, used by
     * cancelRequests to cancel them and then cleared.
     */
    private ArrayList<Integer> mRequestTags = new ArrayList<>();
    private Gson mGson;
    /**
     * Target file of the last camera capture; onActivityResult reads it back when
     * REQUEST_CODE_TAKE_PICTURE returns.
     */
    private File mFileTemp;
    /**
     * Currently shown photo source dialog; a new chooseImage call dismisses and replaces it, and
     * onDestroy dismisses it.
     */
    private Dialog mPicSelectDialog;

    public TranslatorYDKHandler(Object attach, TranslatorYDKManager ydkManager) {
        mAttach = new WeakReference<>(attach);
        mYdkManager = ydkManager;

    }

    @Override
    public ProductInfo getProductInfo() {

        // Fields are copied from Env.agent(), while the update fields report no newer version and
        // an empty download address.
        ProductInfo productInfo = new ProductInfo();
        productInfo.setDebug(Config.ON_TEST_MODEl);
        productInfo.setImei(Env.agent().imei());
        productInfo.setProductName("Trans");
        productInfo.setVersion(Env.agent().version());
        productInfo.setLastVersion(false);/*有新版本时置为true,否则置为false*/
        productInfo.setDownloadUrl("");/*有新版本时设置下载地址*/
        productInfo.setVendor(Env.agent().vendor());
        productInfo.setScreen(Env.agent().screen());
        productInfo.setAbtest(Env.agent().abtest());
        productInfo.setMid(Env.agent().mid());
        productInfo.setModel(Env.agent().model());
        productInfo.setKeyfrom(Env.agent().keyFrom());
        return productInfo;
    }

    @Override
    public boolean startRecord() {
        // Reports true once the recorder has started without throwing. The recorded file's path
        // comes later and asynchronously, through onVoiceRecordEnd on the manager.
        boolean result = false;
        try {
            AudioRecordManager.getInstance().start(new AudioRecordManager.RecorderListener() {
                @Override
                public void onRecordFinish(String recordFile) {
                    mYdkManager.onVoiceRecordEnd(recordFile);
                }
            });
            result = true;
        } catch (Exception e) {
            YLog.e("Start record error " + e);
        }
        return result;
    }

    @Override
    public boolean stopRecord() {
        // The recorder's listener, set in startRecord, delivers the finished file after this stop,
        // so the return value says nothing about the recording.
        AudioRecordManager.getInstance().stop();
        return true;
    }

    @Override
    public boolean playVoice(Message message, String voiceId, float currentTime) {
        // voiceId is passed to the player as an audio URL. When the host is neither a BaseActivity
        // nor a BaseFragment, the player gets a null activity. The result is true whether or not
        // playback starts.
        mVoiceMessage = message;
        BaseActivity activity = null;
        if (mAttach.get() instanceof BaseActivity) {
            activity = (BaseActivity) mAttach.get();
        } else if (mAttach.get() instanceof BaseFragment) {
            activity = (BaseActivity) ((BaseFragment) mAttach.get()).getActivity();
        }
        AudioPlayer.getInstance().playAudioUrl(voiceId,activity, null);
        return true;
    }

    @Override
    public boolean pauseVoice(Message message, String voiceId) {
        Activity activity = null;
        // Pausing happens only when an Activity can be resolved from the host; the method returns
        // true in either case.
        if (mAttach.get() instanceof Activity) {
            activity = (Activity) mAttach.get();
        } else if (mAttach.get() instanceof Fragment) {
            activity = ((Fragment) mAttach.get()).getActivity();
        }

        if (activity != null) {
            AudioPlayer.getInstance().pause();
        }

        return true;
    }

    @Override
    public boolean stopVoice(Message message, String voiceId) {
        Activity activity = null;
        // Same host resolution as pauseVoice, but playback is cancelled instead of paused.
        if (mAttach.get() instanceof Activity) {
            activity = (Activity) mAttach.get();
        }else if(mAttach.get() instanceof Fragment){
            activity = ((Fragment) mAttach.get()).getActivity();
        }

        if (activity != null) {
            AudioPlayer.getInstance().cancel();
        }
        return true;
    }

    @Override
    public void chooseImage(Message message) {

        // The Message is stored first because the reply is sent from onActivityResult once the
        // chosen screen returns. If the host is gone, no dialog opens and the Message stays
        // pending.
        mChooseImageMessage = message;
        Object attach = mAttach.get();
        if(attach instanceof  Activity){
            Activity activity = (Activity) attach;
            try {
                // Any dialog left from an earlier call is dismissed first, so only one selection
                // dialog is showing at a time.
                if (mPicSelectDialog != null) {
                    mPicSelectDialog.dismiss();
                    mPicSelectDialog = null;
                }
                mPicSelectDialog = createSelectPhotoDialog(activity);
                mPicSelectDialog.show();

            } catch (Throwable t) {

            }
        }else if(attach instanceof Fragment){
            Fragment fragment = (Fragment) attach;
            try {
                if (mPicSelectDialog != null) {
                    mPicSelectDialog.dismiss();
                    mPicSelectDialog = null;
                }
                mPicSelectDialog = createSelectPhotoDialog(fragment);
                mPicSelectDialog.show();

            } catch (Throwable t) {

            }
        }
    }

    private Dialog createSelectPhotoDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Item index 0 picks from the gallery and any other index opens the camera, so the order
        // of entries in R.array.photo_choice must match.
        builder.setItems(R.array.photo_choice, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    selectImage(activity);
                    dialog.dismiss();
                } else {
                    takePicture(activity);
                    dialog.dismiss();
                }
            }
        });

        // Created once the items are set, or the dialog would show none.
        return builder.create();
    }

    private Dialog createSelectPhotoDialog(final Fragment fragment) {
        // The Fragment version builds the dialog on the Fragment's Activity but starts the
        // follow-up screens from the Fragment, so their results reach the Fragment's
        // onActivityResult.
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

        builder.setItems(R.array.photo_choice,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            selectImage(fragment);
                            dialog.dismiss();
                        } else {
                            takePicture(fragment);
                            dialog.dismiss();
                        }
                    }
                });
        return builder.create();
    }
    private void selectImage(Activity activity) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        activity.startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_IMAGE);
    }

    private void selectImage(Fragment fragment) {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");
        // Started from the Fragment so the result is delivered to the Fragment, which must forward
        // it here.
        fragment.startActivityForResult(photoPickerIntent, REQUEST_CODE_SELECT_IMAGE);
    }
    private void takePicture(Activity activity) {

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {

            Uri mImageCaptureUri = null;
            // With external storage mounted, the camera is told to write to the temporary file.
            // Otherwise a no-SD-card toast is shown and the intent is still sent with a null
            // output Uri.
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                // mFileTemp is assigned before the camera starts, so onActivityResult can later
                // check whether the camera actually wrote a file there.
                mFileTemp = new File(Environment.getExternalStorageDirectory(),
                        TEMP_PHOTO_FILE_NAME);
                mImageCaptureUri = Uri.fromFile(mFileTemp);

            } else {
                Toast.makeText(activity, activity.getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);

            activity.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

        } catch (ActivityNotFoundException e) {
            YLog.exception(e, "cannot take picture", 20);
        }
    }

    private void takePicture(Fragment fragment) {

        // Same flow as the Activity version, except that the toast uses the Fragment's Activity
        // and the result goes to the Fragment.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {

            Uri mImageCaptureUri = null;
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                mFileTemp = new File(Environment.getExternalStorageDirectory(),
                        TEMP_PHOTO_FILE_NAME);
                mImageCaptureUri = Uri.fromFile(mFileTemp);

            } else {
                Toast.makeText(fragment.getActivity(), fragment.getString(R.string.no_sdcard), Toast.LENGTH_SHORT).show();
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
            intent.putExtra("return-data", true);

            fragment.startActivityForResult(intent, REQUEST_CODE_TAKE_PICTURE);

        } catch (ActivityNotFoundException e) {
            YLog.exception(e, "cannot take picture", 20);
        }
    }

    private void startCropImage(Activity activity, String path) {

    }

    private void startCropImage(Fragment fragment, String path) {

    }

    private void startCropImage(Activity activity, Uri imageUri) {

    }

    private void startCropImage(Fragment fragment, Uri imageUri) {

    }

    @Override
    public boolean previewImage(ImageInfo imageInfo) {
        // The viewer opens only when both the current image and the list are present; the call
        // reports true either way.
        if (imageInfo.getCurrent() != null && imageInfo.getUrls() != null) {
            showImageDetailPager(imageInfo.getCurrent(), imageInfo.getUrls());
        }
        return true;
    }
    private void showImageDetailPager(String current, ArrayList<String> urls){
        if (mAttach.get() instanceof Activity) {
            Activity activity = (Activity) mAttach.get();
            // A finishing Activity is skipped so no new screen is started from a page that is
            // closing.
            if (activity != null && !activity.isFinishing()) {
                Intent intent = new Intent(activity, PicViewActivity.class);
                intent.putStringArrayListExtra("image_list", urls);
                // The start position is the index of current in urls, for example 1 for current
                // "b" in [a, b, c], and -1 when current is not in the list.
                intent.putExtra("image_position",
                        urls.indexOf(current));
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        } else if (mAttach.get() instanceof Fragment) {
            Fragment fragment = (Fragment) mAttach.get();
            Activity activity = fragment.getActivity();
            if (activity != null && !activity.isFinishing()) {
                // Same launch as the Activity branch, driven by the Fragment's Activity with the
                // same fade transition.
                Intent intent = new Intent(fragment.getActivity(), PicViewActivity.class);
                intent.putStringArrayListExtra("image_list", urls);
                intent.putExtra("image_position",
                        urls.indexOf(current));
                activity.startActivity(intent);
                activity.overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        }
    }
    /**
     * Sends the local image as the multipart field "file"; the server's JSON names its serverId.
     */
    @Override
    public void uploadImage(final Message message, String localId, int isShowProgressTips) {
        // Local ids carry YDKUtils.LOCAL_ID_PREFIX in front of a file path. The prefix is stripped
        // when present, and any other value is used as a path as it stands.
        File file = new File(localId.startsWith(YDKUtils.LOCAL_ID_PREFIX)
                ? localId.substring(YDKUtils.LOCAL_ID_PREFIX.length()) : localId);
        // A missing path or a directory gets an error reply at once, without starting a request.
        if (!file.isFile()) {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
            return;
        }
        RequestBody body = new MultipartBuilder().type(MultipartBuilder.FORM)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file))
                .build();
        // Sent through enqueue so the upload is tagged and can be cancelled by cancelRequests.
        enqueue(new Request.Builder().url(IMAGE_UPLOAD_URL).post(body), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                handleError(message, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                // A non-2xx status is mapped to an error code by handleError(Message, Response).
                if (!response.isSuccessful()) {
                    handleError(message, response);
                    return;
                }
                // A body that is not JSON or has no serverId field raises JSONException and gets
                // the generic error reply.
                try {
                    mYdkManager.responseUploadImage(message,
                            new JSONObject(response.body().string()).getString("serverId"));
                } catch (JSONException e) {
                    mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
                }
            }
        });
    }

    /**
     * Fetches the image of a serverId (or of a full URL) into the cache folder.
     */
    @Override
    public void downloadImage(final Message message, String serverId, int isShowProgressTips) {
        // An empty serverId is answered with a null path and no request.
        if (TextUtils.isEmpty(serverId)) {
            mYdkManager.responseDownloadImage(message, null);
            return;
        }
        // A value starting with "http" (https included) is fetched as it stands; anything else is
        // appended to IMAGE_DOWNLOAD_URL, so "abc" becomes that base followed by "abc".
        String url = serverId.startsWith("http") ? serverId : IMAGE_DOWNLOAD_URL + serverId;
        enqueue(new Request.Builder().url(url), new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // A network failure replies with a null path rather than an error code, unlike
                // uploads.
                mYdkManager.responseDownloadImage(message, null);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String path = null;
                if (response.isSuccessful()) {
                    // The copy goes to the app cache under a name stamped with the current
                    // milliseconds, keeping separate downloads apart.
                    File file = new File(TranslatorApplication.getInstance().getCacheDir(),
                            "ydk_" + System.currentTimeMillis() + ".jpg");
                    try (InputStream in = response.body().byteStream();
                         OutputStream out = new FileOutputStream(file)) {
                        byte[] buffer = new byte[8192];
                        int n;
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream;
                        // the streams are closed by try-with-resources.
                        while ((n = in.read(buffer)) > 0) {
                            out.write(buffer, 0, n);
                        }
                        path = file.getAbsolutePath();
                    }
                }
                // A path is sent only after a complete copy; an unsuccessful status leaves it
                // null.
                mYdkManager.responseDownloadImage(message, path);
            }
        });
    }

    private void enqueue(Request.Builder request, Callback callback) {
        // The tag is recorded before the call is queued, so a cancelRequests call at any later
        // point can reach this request.
        int tag = Utils.generateSequence();
        mRequestTags.add(tag);
        NetWorkManager.getInstance().getOkHttpClient().newCall(request.tag(tag).build()).enqueue(callback);
    }

    /**
     * The picked image as a file: a file Uri's path, or a copy of the content in the cache folder.
     */
    private String pickedImagePath(Intent data) {
        // A result with no Intent or no Uri yields null, which onActivityResult turns into an
        // error reply.
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            return null;
        }
        // file: Uris already point to a readable path, so it is returned without copying.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Other Uris, such as content: ones, are copied into the cache folder so that the later
        // upload can open a plain File, which uploadImage requires.
        Context context = TranslatorApplication.getInstance();
        File file = new File(context.getCacheDir(), "ydk_pick_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            return null;
        }
    }

    @Override
    public void share(Message message, ShareInfo shareInfo) {
        // A silent share only stores the info for getShareData, with no UI. Otherwise the fields
        // are copied into a TranslatorShareInfo, shared through ShareSDKManager, and a statistics
        // event is recorded with the share type.
        if (shareInfo.isSilence()) {
            mShareInfo = shareInfo;
        } else {
            BaseActivity activity = null;
            if (mAttach.get() instanceof Activity) {
                activity = (BaseActivity) mAttach.get();
            } else if (mAttach.get() instanceof Fragment) {
                Fragment fragment = (Fragment) mAttach.get();
                activity = (BaseActivity) fragment.getActivity();
            }
            // With no Activity to share from, a failure toast is shown on the application context.
            if (activity == null) {
                Toaster.toast(TranslatorApplication.getInstance(), R.string.share_fail);
            } else {
                TranslatorShareInfo shareData = new TranslatorShareInfo();
                shareData.setTitle(shareInfo.getTitle());
                shareData.setShareContent(shareInfo.getDesc());
                shareData.setImageUrl(shareInfo.getImgUrl());
                shareData.setPageUrl(shareInfo.getLink());
                ShareSDKManager.getInstance(activity).shareMessageForYDK(shareInfo.getType(), shareData);
                Stats.doEventStatistics(null,"share_article_detail",shareInfo.getType());
            }
        }
    }

    public ShareInfo getShareData() {
        // Null until a silent share has been received.
        return mShareInfo;
    }

    @Override
    public UserInfo getUserInfo() {
        Context context = TranslatorApplication.getInstance();
        UserInfo userInfo = new UserInfo();
        userInfo.setLogin(YDLoginManager.getInstance(context).isLogin());
        userInfo.setUserName(YDUserManager.getInstance(context).getNickname());
        userInfo.setUserAvatar(YDUserManager.getInstance(context).getImageUrl());
        userInfo.setUserId(YDUserManager.getInstance(context).getUserId());
        // The account type defaults to "mail" and is replaced by the first Utils check that
        // matches the user id, tested in the order shown.
        String type = "mail";
        if (Utils.isQQLogin(YDUserManager.getInstance(context).getUserId())) {
            type = "qq";
        } else if (Utils.isSinaLogin(YDUserManager.getInstance(context).getUserId())) {
            type = "weibo";
        }
        userInfo.setType(type);
        return userInfo;
    }

    @Override
    public void login(Message message) {
        // Stored so the reply can be sent from onActivityResult once the login screen returns.
        mLoginMessage = message;
        if (mAttach.get() instanceof Activity) {
            Activity activity = (Activity) mAttach.get();
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivityForResult(intent, REQUEST_LOGIN);
        } else if (mAttach.get() instanceof Fragment) {
            Fragment fragment = (Fragment) mAttach.get();
            Activity activity = fragment.getActivity();
            if (activity != null) {
                Intent intent = new Intent(activity, LoginActivity.class);
                // Any failure to start the login screen is swallowed, so the stored Message gets
                // no reply.
                try {
                    fragment.startActivityForResult(intent, REQUEST_LOGIN);
                } catch (Exception e) {
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hosts must forward their results here; request codes other than the ones handled are
        // ignored.
        switch (requestCode) {
            case REQUEST_LOGIN: {
                if (mLoginMessage != null) {
                    // The reply is sent whatever the result code, carrying the current user info,
                    // so a cancelled login reports the logged-out state.
                    UserInfo userInfo = getUserInfo();
                    mYdkManager.responseLogin(mLoginMessage, userInfo);
                    // Only after a successful login are the manager's WebView cookies reset
                    // through TranslatorCookieManager.
                    if (YDLoginManager.getInstance(TranslatorApplication.getInstance()).isLogin()) {
                        WebView webView = mYdkManager.getWebView();
                        if (webView != null) {
                            TranslatorCookieManager.getInstance().resetCookie(webView);
                        }
                    }
                }
                break;
            }
            case REQUEST_CODE_SELECT_IMAGE:
            case REQUEST_CODE_TAKE_PICTURE: {
                if (mChooseImageMessage != null) {
                    String path = null;
                    if (resultCode == Activity.RESULT_OK) {
                        // For a gallery pick, the path comes from the result Uri; for a camera
                        // shot, from mFileTemp, but only if the camera actually wrote that file. A
                        // cancelled result leaves the path null.
                        path = requestCode == REQUEST_CODE_SELECT_IMAGE ? pickedImagePath(data)
                                : (mFileTemp != null && mFileTemp.isFile() ? mFileTemp.getAbsolutePath() : null);
                    }
                    if (path != null) {
                        ArrayList<String> localIds = new ArrayList<>();
                        // The path is turned into a local id with YDKUtils, the form that
                        // uploadImage later strips back into a path.
                        localIds.add(YDKUtils.getLocalIdByPath(path));
                        mYdkManager.responseChooseImage(mChooseImageMessage, localIds);
                    } else {
                        mYdkManager.responseChooseImage(mChooseImageMessage, JsonUtils.makeErrorJsonObject());
                    }
                    // Cleared so a later result with the same request code does not answer this
                    // call a second time.
                    mChooseImageMessage = null;
                }
                break;
            }
            default:
                break;
        }
    }


    @Override
    public void handleAjaxRequest(Message message, AjaxInfo data) {
        // Only async requests are served, and the type must match "GET", "POST" or "POST_WITH_IMG"
        // exactly. Anything else gets no reply.
        if (data != null) {
            if (data.isAsync()) {
                if ("GET".equals(data.getType())) {
                    handleAjaxGet(message, data.getUrl(), data.getData());
                } else if ("POST".equals(data.getType())) {
                    handleAjaxPost(message, data.getUrl(), data.getData());
                } else if ("POST_WITH_IMG".equals(data.getType())) {
                    handleAjaxPostMultipart(message, data.getUrl(), data.getData());
                }
            }
        }
    }

    @Override
    public boolean toast(String content, String image, int duration) {
        // The image argument is not used. The call returns false only for a Fragment host with no
        // Activity, and true even when no host type matches and nothing is shown.
        if (mAttach.get() instanceof Activity) {
            Activity activity = (Activity) mAttach.get();
            showToast(activity, content, duration);
        } else if (mAttach.get() instanceof Fragment) {
            Fragment fragment = (Fragment) mAttach.get();
            Activity activity = fragment.getActivity();
            if (activity == null) {
                return false;
            }
            showToast(activity, content, duration);

        }
        return true;
    }

    private void showToast(final Activity activity, final String content, final int duration) {
        // Bridge calls may not arrive on the main thread, so the toast is posted to the Activity's
        // UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toaster.toast(activity, content, duration);
            }
        });
    }

    @Override
    public boolean rLog(String log) {
        // The log string must be a JSON object. The stored source, when set, is added under
        // "source", and the fields are flattened to a map for Stats. Invalid JSON is only logged,
        // and true is returned in every case.
        if (!TextUtils.isEmpty(log)) {
            try {
                JSONObject jsonObject = new JSONObject(log);
                //如果jsonObject为空，source字段也补上
                if (!TextUtils.isEmpty(mSource)) {
                    jsonObject.put("source", mSource);
                }
                Stats.doEventStatistics(Utils.parseJson2Map(jsonObject));
            }catch (JSONException e){
                e.printStackTrace();
                YLog.exception(e,"TranslatorYDKHandler rLog exception", 20);
            }
        }
        return true;
    }

    public void onDestroy() {
        // Hosts call this when going away, so queued callbacks stop replying to a dead page and
        // the dialog does not leak its window.
        cancelRequests();
        if(mPicSelectDialog != null){
            mPicSelectDialog.dismiss();
        }
    }

    /**
     * 设置来源
     *
     * @param source
     */
    public void setSource(String source) {
        mSource = source;
    }

    public String getSource() {
        return mSource;
    }

    public void cancelRequests() {
        // Each tag is cancelled on the shared client, and the list is emptied so the tags are not
        // cancelled again.
        for (int tag : mRequestTags) {
            NetWorkManager.getInstance().getOkHttpClient().cancel(tag);
        }
        mRequestTags.clear();
    }


    private void handleAjaxGet(
            final Message message, String url, JsonObject data) {

        YLog.d("handleAjaxGet request url == " + url + " request args == " + data);
        // The data object is read as a flat string map and added to the URL as query parameters by
        // Utils.getUrl.
        Map<String, String> params = mYdkManager.gson().fromJson(data, new TypeToken<Map<String, String>>() {
        }.getType());
        url = Utils.getUrl(url, params);
        Request.Builder request = new Request.Builder()
                .url(url);
        handleResponse(NetWorkManager.getInstance().getOkHttpClient(), message, request);
    }

    private void handleAjaxPost(
            final Message message, String url, JsonObject args) {
        Request.Builder request = new Request.Builder()
                .url(url);
        // Each entry of args becomes a form-encoded field; null args send an empty form body.
        FormEncodingBuilder form = new FormEncodingBuilder();
        if (args != null) {
            Map<String, String> params = mYdkManager.gson().fromJson(args, new TypeToken<Map<String, String>>() {
            }.getType());
            Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, String> entry = iterator.next();
                form.add(entry.getKey(), entry.getValue());
            }
        }
        request.post(form.build());
        handleResponse(NetWorkManager.getInstance().getOkHttpClient(), message, request);
    }


    public void handleAjaxPostMultipart(
            final Message message, String url, JsonObject data) {

        YLog.d("handleAjaxPostMultipart request url == " + url + " request args == " + data);
        MultipartBuilder multipartBuilder = new MultipartBuilder()
                .type(MultipartBuilder.FORM);
        Request.Builder request = new Request.Builder();
        // Null data gets an error reply at once. Within data, "cookie" becomes a Cookie header,
        // "images" becomes file parts, and every other key becomes a text field.
        if (data != null) {
            try {
                for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                    YLog.d("handleAjaxPostMultipart  key = " + entry.getKey());
                    YLog.d("handleAjaxPostMultipart  value = " + entry.getValue());
                    // getAsString throws on values that are not JSON primitives; the catch below
                    // turns that into an error reply.
                    if ("cookie".equals(entry.getKey())) {
                        String cookieValue = entry.getValue().getAsString();
                        request.header("Cookie", cookieValue);
                    } else if ("images".equals(entry.getKey())) {
                        JsonArray jsonArray = entry.getValue().getAsJsonArray();
                        int size = jsonArray.size();
                        for (int i = 0; i < size; i++) {
                            // Each image entry needs imgName and localId. imgName serves as both
                            // the part name and the file name, and a missing key throws into the
                            // catch.
                            JsonObject jsonObject =  jsonArray.get(i).getAsJsonObject();

                            String imgName = jsonObject.get("imgName").getAsString();
                            String localId = jsonObject.get("localId").getAsString();
                            if(localId.startsWith("file://")){
                                localId = localId.substring(7);
                            }else if(localId.startsWith("wx://")){
                                localId = localId.substring(4);
                            }
                            File file = new File(localId);
                            String mimeType = "image/jpeg";
                            multipartBuilder.addFormDataPart(imgName,imgName,
                                    RequestBody.create(MediaType.parse(mimeType), file));

                        }
                    }else {
                        String key = entry.getKey();
                        String value = entry.getValue().getAsString();
                        multipartBuilder.addFormDataPart(key,value);
                    }
                }
                // The built Request is not kept; the builder is what goes on, and its tag is
                // overwritten by the sequence tag set in handleResponse.
                request.url(url).post(multipartBuilder.build()).tag(this).build();

            }catch (Exception e){
                YLog.exception(e, "args error!!!", 20);
                mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
                return;
            }
        } else {
            mYdkManager.response(message, JsonUtils.makeErrorJsonObject());
            return;
        }

        // A copy of the shared client carries this request, leaving the shared client as it is.
        OkHttpClient client = NetWorkManager.getInstance().getOkHttpClient().clone();
        handleResponse(client, message, request);
    }
    private void handleResponse(OkHttpClient client, final Message message, Request.Builder request) {
        // The tag is recorded before the call is queued so cancelRequests can stop it. The
        // callbacks run on OkHttp's background thread, and replies are sent from there.
        final int generatuedTag = Utils.generateSequence();
        mRequestTags.add(generatuedTag);
        request.tag(generatuedTag);
        Request realRequest = request.build();
        client.newCall(realRequest).enqueue(new Callback() {

            @Override
            public void onFailure(Request request, IOException e) {
                YLog.exception(e, "ajax response fail", 20);
                handleError(message, e);
            }

            @Override
            public void onResponse(Response response) throws IOException {
                if (response.isSuccessful()) {
                    // The raw response body is placed as a string under "data" in a success
                    // object, so the page parses it itself.
                    JsonObject rep = JsonUtils.makeOkJsonObject();
                    rep.addProperty("data", response.body().string());
                    mYdkManager.response(message, rep);
                } else {
                    handleError(message, response);
                    YLog.d("ajax response successful. response = " + response);
                }
            }
        });

    }

    private void handleError(Message message, Response response) {
        // 401 and 403 are reported as code 43006 and every other status as 43004; errMsg carries
        // the response's text form.
        int code = response.code();
        switch (code) {
            case 401:
            case 403: {
                JsonObject rep = new JsonObject();
                rep.addProperty("code", 43006);
                rep.addProperty("errMsg", "Unexpected code " + response);
                mYdkManager.response(message, rep);
                break;
            }
            default: {
                JsonObject rep = new JsonObject();
                rep.addProperty("code", 43004);
                rep.addProperty("errMsg", "Unexpected code " +response);
                mYdkManager.response(message, rep);
            }
        }
    }

    private void handleError(Message message, IOException exception) {
        // An unknown host maps to 43007, a socket or connect timeout to 43009, and any other IO
        // error to 43010. The string concatenation turns a null message into the text "null"
        // rather than a JSON null.
        JsonObject rep = new JsonObject();
        if (exception instanceof UnknownHostException) {
            rep.addProperty("code", 43007);
            rep.addProperty("errMsg", "" + exception.getMessage());
        } else if (exception instanceof SocketTimeoutException || exception instanceof ConnectTimeoutException) {
            rep.addProperty("code", 43009);
            rep.addProperty("errMsg", "" + exception.getMessage());
        } else {
            rep.addProperty("code", 43010);
            rep.addProperty("errMsg", "" + exception.getMessage());
        }
        mYdkManager.response(message, rep);
    }
}
