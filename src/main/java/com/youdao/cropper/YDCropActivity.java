/*
 * Lets callers crop an image in a full-screen activity. Builder fills an Intent with extras under
 * the private keys, and startCrop launches this activity for a result. onCreate reads those
 * extras, loads a bounded bitmap into the CropImageView and wires the four buttons. Confirm writes
 * the cropped bitmap as a PNG file and returns its path under OUTPUT_PATH, while cancel and back
 * leave through onBackPressed.
 */
package com.youdao.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.edmodo.cropper.CropImageView;
import com.youdao.cropper.util.ImageViewUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class YDCropActivity extends Activity {
    /**
     * These keys are shared by Builder and onCreate, so a renamed key must match on both sides or
     * the extra reads as null, false or 0.
     */
    private static final String INPUT_URI = "input_uri";

    public static final String OUTPUT_PATH = "output_path";

    private static final String SCALE = "scale";

    private static final String ASPECT_X = "aspectX";

    private static final String ASPECT_Y = "aspectY";

    public static final int ROTATE_NINETY_DEGREES = 90;

    private CropImageView imageView;

    private TextView tvConfirm;

    private ImageView ivRotate;

    private ImageView ivBack;

    private TextView tvCancel;

    private String mOutputPath;

    private Uri mUri;

    private Bitmap mBitmap;

    /**
     * Only saveBitmap sets this, and only ever to true; the confirm handler checks it right after
     * the save and finishes either way.
     */
    private boolean mSaveFailed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cropper);
        Bundle extras = getIntent().getExtras();
        mUri = extras.getParcelable(INPUT_URI);
        mOutputPath = extras.getString(OUTPUT_PATH);
        // A missing or empty output path falls back to a file in the app's private files directory
        // named by the current millisecond time, with no extension even though PNG data is
        // written.
        if (mOutputPath==null||mOutputPath.equals("")){
            mOutputPath = getFilesDir()+File.separator+String.valueOf(System.currentTimeMillis());
        }
        boolean isScale = extras.getBoolean(SCALE, false);
        // getInt returns 0 when the key is absent, so the aspect values only matter when
        // Builder.setAspect supplied them.
        int aspectX = extras.getInt(ASPECT_X);
        int aspectY = extras.getInt(ASPECT_Y);
        imageView = (CropImageView) findViewById(R.id.CropImageView);
        // Whether the crop box keeps a fixed ratio is set before the bitmap arrives; the ratio
        // itself is applied only after setImageBitmap.
        imageView.setFixedAspectRatio(isScale);
        try {
            // The image is loaded at no more than 1024x1024 to limit memory. On
            // FileNotFoundException or an undecodable image the activity finishes with RESULT_CANCELED.
            mBitmap = ImageViewUtil.getBitmapFromUri(this, mUri,1024,1024);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (mBitmap == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        imageView.setImageBitmap(mBitmap);
        if (isScale){
            imageView.setAspectRatio(aspectX, aspectY);
        }
        tvConfirm = (TextView) findViewById(R.id.crop_confirm);
        tvCancel = (TextView) findViewById(R.id.crop_cancel);
        ivRotate = (ImageView) findViewById(R.id.rotate_right);
        ivBack = (ImageView) findViewById(R.id.back);
        //用户点击确定按钮，保存裁剪的图片
        tvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                // The file is written before the result is set; a failed write returns
                // RESULT_CANCELED without the path.
                Bitmap bitmap = imageView.getCroppedImage();
                saveBitmap(bitmap);
                if (mSaveFailed) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                    return;
                }
                intent.putExtra(OUTPUT_PATH,mOutputPath);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        // Cancel and back both call onBackPressed, which finishes with the default RESULT_CANCELED
        // because no result has been set on this path.
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ivRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imageView.rotateImage(ROTATE_NINETY_DEGREES);
            }
        });
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Creates the file if needed and writes the bitmap as PNG, which is lossless, so the quality
     * value 90 has no effect. A false from compress or an I/O error is recorded in mSaveFailed
     * instead of being thrown.
     */
    private void saveBitmap(Bitmap bitmap) {
        File file = new File(mOutputPath);//将要保存图片的路径
        try {
            if (!file.exists()){
                file.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 90, fileOutputStream)) {
                mSaveFailed = true;
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            mSaveFailed = true;
        } catch (IOException e) {
            e.printStackTrace();
            mSaveFailed = true;
        }
    }

    /**
     * Builder for crop Intents and utils
     */
    public static class Builder {

        /**
         * One Intent is built up across the setter calls and reused by startCrop.
         */
        Intent intent;

        public Builder(){
            intent = new Intent();
        }

        /**
         * A plain file path is wrapped as a file Uri so onCreate can always read a Uri.
         */
        public Builder setInput(String path) {
            return setInput(Uri.fromFile(new File(path)));
        }

        public Builder setInput(Uri uri){
            intent.putExtra(INPUT_URI, uri);
            return this;
        }

        public Builder setOutput(String path) {
            intent.putExtra(OUTPUT_PATH, path);
            return this;
        }

        public Builder setScale(boolean scaled) {
            intent.putExtra(SCALE, scaled);
            return this;
        }

        /**
         * This also sets SCALE to true, so a later setScale(false) turns the fixed ratio off
         * again; call order matters.
         */
        public Builder setAspect(int x, int y) {
            intent.putExtra(SCALE, true);
            intent.putExtra(ASPECT_X, x);
            intent.putExtra(ASPECT_Y, y);
            return this;
        }

        /**
         * 启动YDCropActivity.
         * @param context
         * @param requestCode
         */
        public void startCrop(Activity context, int requestCode) {
            // The target class is set only at launch, so the same Builder can start the crop again
            // with its current extras.
            intent.setClass(context,YDCropActivity.class);
            context.startActivityForResult(intent,requestCode);
        }
    }
}
