/*
 * Turns a photo into per-face emotion results through a fixed sequence of steps. readIntent stores
 * the photo's uri and the caller's "from" value. initControls waits for the image view to be laid
 * out, then loadPicture decodes the photo scaled to fit that view and stores it in picture.
 * requestEmotion compresses picture to JPEG and uploads it off the main thread. The parsed faces
 * go to recogImageView, which was linked to resultView beforehand. Every exit goes through
 * onBackPressed.
 */
package com.youdao.translator.activity.trans;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.youdao.cropper.util.ImageViewUtil;
import com.youdao.translator.common.http.uploader.FileUploader;
import com.youdao.translator.R;
import com.youdao.translator.activity.base.BaseActivity;
import com.youdao.translator.common.annotation.ViewId;
import com.youdao.translator.common.env.Env;
import com.youdao.translator.common.utils.Toaster;
import com.youdao.translator.view.emotion.EmotionRecogImageView;
import com.youdao.translator.view.emotion.EmotionRecogView;
import com.youdao.translator.view.emotion.EmotionResultView;
import com.youdao.yjson.YJson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Face emotion: the photo behind the extra "image_uri" is sent to the emotion server, which finds the
 * faces and scores eight emotions for each; the faces are bracketed on the photo and the touched one's
 * scores are shown. Leaving hands back where the photo came from (the extra "from") as "FROM", which
 * the camera page reads to open the album again.
 */
public class EmotionTransActivity extends BaseActivity {
    /**
     * The common query string from Env.agent() is appended directly after the trailing '?', with
     * no separator added here.
     */
    public static final String EMOTION_URL = "http://fanyi.youdao.com/appapi/emotion?";

    /**
     * Both view fields are set by Injector from the layout ids given in their ViewId annotations.
     */
    @ViewId(R.id.emotion_recog_image)
    private EmotionRecogImageView recogImageView;

    @ViewId(R.id.emotion_result_view)
    private EmotionResultView resultView;

    /**
     * May be null when the extra is absent; loadPicture then yields null and the page closes.
     */
    private Uri imageUri;
    /**
     * Returned unchanged under "FROM" when the page closes, so it may be null.
     */
    private String from;
    /**
     * Assigned in the posted runnable before requestEmotion runs, and only when the decode
     * succeeded; requestEmotion reads it without a null check.
     */
    private Bitmap picture;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_emotion_trans;
    }

    @Override
    protected void readIntent() {
        imageUri = getIntent().getParcelableExtra("image_uri");
        from = getIntent().getStringExtra("from");
    }

    @Override
    protected void initControls(Bundle savedInstanceState) {
        setTitle(R.string.camera_menu_emotion);
        recogImageView.setDisplayView(resultView);
        // the faces come back in the picture's pixels, so the picture is shown unscaled at the view's size
        recogImageView.post(new Runnable() {
            @Override
            public void run() {
                picture = loadPicture(recogImageView.getWidth(), recogImageView.getHeight());
                // Null covers a missing uri, a file that cannot be found, and a decode that
                // returns nothing; leaving through onBackPressed still hands "FROM" back.
                if (picture == null) {
                    Toaster.toast(EmotionTransActivity.this, R.string.err_choose_img);
                    onBackPressed();
                    return;
                }
                recogImageView.setImageBitmap(picture);
                // Must follow the assignment of picture, because requestEmotion compresses that
                // field.
                requestEmotion();
            }
        });
    }

    @Override
    protected void setListeners() {
    }

    /**
     * Decodes with the view size as a bound, then scales to fit inside it while keeping the shape;
     * for example, a 2000×1500 decode into a 1080×1200 view gives scale min(0.54, 0.8) = 0.54,
     * which yields 1080×810.
     */
    private Bitmap loadPicture(int width, int height) {
        Bitmap bitmap;
        try {
            bitmap = imageUri == null ? null : ImageViewUtil.getBitmapFromUri(this, imageUri, width, height);
        } catch (FileNotFoundException e) {
            return null;
        }
        // A zero or negative view size skips scaling and returns the decoded bitmap as it is.
        if (bitmap == null || width <= 0 || height <= 0) {
            return bitmap;
        }
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Each side is kept at least 1 because createScaledBitmap rejects zero dimensions.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    private void requestEmotion() {
        showLoadingDialog();
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Compression runs here on the main thread, so the background task only reads the finished
        // byte array.
        picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        new AsyncTask<Void, Void, List<EmotionRecogView.EmotionParams>>() {
            @Override
            protected List<EmotionRecogView.EmotionParams> doInBackground(Void... params) {
                try {
                    // The server's answer is parsed as a JSON array of face entries and returned
                    // as a list; an IOException becomes null, and other exceptions are not caught.
                    return YJson.getList(FileUploader.postImage(EMOTION_URL + Env.agent().getCommonInfoWithoutAnd(),
                            jpeg.toByteArray()), EmotionRecogView.EmotionParams[].class);
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<EmotionRecogView.EmotionParams> faces) {
                // Once the page is closing, the views and dialog are left alone.
                if (isFinishing()) {
                    return;
                }
                dismissLoadingDialog();
                // Null means the request failed, while an empty list means it succeeded but found
                // no face, so each case shows its own message.
                if (faces == null) {
                    Toaster.toast(EmotionTransActivity.this, R.string.network_no_result);
                } else if (faces.isEmpty()) {
                    Toaster.toast(EmotionTransActivity.this, R.string.emotion_no_face);
                } else {
                    // Brackets only appear after invalidate forces a redraw with the new list.
                    recogImageView.setEmotionParamsList(new ArrayList<EmotionRecogView.EmotionParams>(faces));
                    recogImageView.invalidate();
                }
            }
        }.execute();
    }

    /**
     * Also used on the error path: it always reports RESULT_OK, whether or not any face was found.
     */
    @Override
    public void onBackPressed() {
        Intent data = new Intent();
        data.putExtra("FROM", from);
        setResult(RESULT_OK, data);
        finish();
    }
}
