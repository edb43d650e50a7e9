package com.youdao.cropper;

public final class R {
    public static final class attr {
        public static final int aspectRatioX = 0x7f0100c6;
        public static final int aspectRatioY = 0x7f0100c7;
        public static final int fixAspectRatio = 0x7f0100c5;
        public static final int guidelines = 0x7f0100c4;
        public static final int imageResource = 0x7f0100c8;
    }
    public static final class color {
        public static final int action_icon_bg_pressed = 0x7f0b0006;
        public static final int bg_black = 0x7f0b000c;
        public static final int black_translucent = 0x7f0b0015;
        public static final int text_white = 0x7f0b00c0;
        public static final int transparent = 0x7f0b00ce;
    }
    public static final class drawable {
        public static final int action_icon_selector = 0x7f020053;
        public static final int ic_cropper_back = 0x7f0200d5;
        public static final int ic_cropper_rotate_right = 0x7f0200d6;
        public static final int slider_left_right = 0x7f020199;
        public static final int slider_up_down = 0x7f02019a;
    }
    public static final class id {
        public static final int CropImageView = 0x7f0c014f;
        public static final int CropOverlayView = 0x7f0c012d;
        public static final int ImageView_image = 0x7f0c012c;
        public static final int back = 0x7f0c0129;
        public static final int crop_cancel = 0x7f0c01c1;
        public static final int crop_confirm = 0x7f0c01c0;
        public static final int rotate_right = 0x7f0c01c2;
        public static final int footer = 0x7f0c008b;
        public static final int off = 0x7f0c0037;
        public static final int on = 0x7f0c0038;
        public static final int onTouch = 0x7f0c0039;
    }
    public static final class layout {
        public static final int activity_cropper = 0x7f03001d;
        public static final int crop_image_footer = 0x7f030041;
        public static final int crop_image_header = 0x7f030042;
        public static final int crop_image_view = 0x7f030043;
        public static final int fragment_cropper = 0x7f030057;
    }
    public static final class string {
        public static final int app_name = 0x7f050029;
        public static final int cancel = 0x7f050046;
        public static final int confirm = 0x7f05005e;
        public static final int cropper_activity_title = 0x7f0501bc;
    }
    public static final class styleable {
	    /**
	     * Attributes that can be used with a CropImageView.
	     * @see #CropImageView_aspectRatioX
	     * @see #CropImageView_aspectRatioY
	     * @see #CropImageView_fixAspectRatio
	     * @see #CropImageView_guidelines
	     * @see #CropImageView_imageResource
	     */
    	public static final int[] CropImageView = {
            0x7f0100c4, 0x7f0100c5, 0x7f0100c6, 0x7f0100c7,
            0x7f0100c8
        };
        /**
          * <p>This symbol is the offset where the {@link com.youdao.cropper.R.attr#aspectRatioX}
          * attribute's value can be found in the {@link #CropImageView} array.
          * @attr name com.youdao.cropper:aspectRatioX
          */
        public static final int CropImageView_aspectRatioX = 2;
        /**
          * <p>This symbol is the offset where the {@link com.youdao.cropper.R.attr#aspectRatioY}
          * attribute's value can be found in the {@link #CropImageView} array.
          * @attr name com.youdao.cropper:aspectRatioY
          */
        public static final int CropImageView_aspectRatioY = 3;
        /**
          * <p>This symbol is the offset where the {@link com.youdao.cropper.R.attr#fixAspectRatio}
          * attribute's value can be found in the {@link #CropImageView} array.
          * @attr name com.youdao.cropper:fixAspectRatio
          */
        public static final int CropImageView_fixAspectRatio = 1;
        /**
          * <p>This symbol is the offset where the {@link com.youdao.cropper.R.attr#guidelines}
          * attribute's value can be found in the {@link #CropImageView} array.
          * @attr name com.youdao.cropper:guidelines
          */
        public static final int CropImageView_guidelines = 0;
        /**
          * <p>This symbol is the offset where the {@link com.youdao.cropper.R.attr#imageResource}
          * attribute's value can be found in the {@link #CropImageView} array.
          * @attr name com.youdao.cropper:imageResource
          */
        public static final int CropImageView_imageResource = 4;
    };
}
