package com.youdao.ydmaterial;

public final class R {
    public static final class attr {
        public static final int matProg_barColor=0x7f01015e;
        public static final int matProg_barSpinCycleTime=0x7f010162;
        public static final int matProg_barWidth=0x7f010165;
        public static final int matProg_circleRadius=0x7f010163;
        public static final int matProg_fillRadius=0x7f010164;
        public static final int matProg_linearProgress=0x7f010166;
        public static final int matProg_progressIndeterminate=0x7f01015d;
        public static final int matProg_rimColor=0x7f01015f;
        public static final int matProg_rimWidth=0x7f010160;
        public static final int matProg_spinSpeed=0x7f010161;
    }
    public static final class color {
        public static final int black_de=0x7f0b0014;
        public static final int card_background=0x7f0b0025;
        public static final int card_shadow=0x7f0b0026;
        public static final int half_transparent=0x7f0b004a;
        public static final int lite_blue=0x7f0b005c;
        public static final int transparent=0x7f0b00cd;
        public static final int window_background=0x7f0b00dd;
    }
    public static final class dimen {
        public static final int material_dialog_radius=0x7f0600ec;
        public static final int material_loading_width=0x7f0600ed;
        /**
         * Space Config
         */
        public static final int material_space_big=0x7f0600ee;
        public static final int material_space_common=0x7f0600ef;
        public static final int material_space_huge=0x7f0600f0;
        public static final int material_space_large=0x7f0600f1;
        public static final int material_space_little=0x7f0600f2;
        public static final int material_space_medium=0x7f0600f3;
        public static final int material_space_micro=0x7f0600f4;
        public static final int material_space_middle=0x7f0600f5;
        public static final int material_space_mini=0x7f0600f6;
        public static final int material_space_normal=0x7f0600f7;
        public static final int material_space_normal_6=0x7f0600f8;
        public static final int material_space_small=0x7f0600f9;
        public static final int material_space_tiny=0x7f0600fa;
    }
    public static final class drawable {
        public static final int bg_corner_semi_transparent=0x7f020060;
        public static final int bg_dialog_round_corner=0x7f020062;
        public static final int button=0x7f020095;
        public static final int material_card=0x7f02014e;
        public static final int material_card_nos=0x7f02014f;
        public static final int material_card_nos_pressed=0x7f020150;
        public static final int material_dialog_window=0x7f020152;
    }
    public static final class id {
        public static final int btn_n=0x7f0c0198;
        public static final int btn_p=0x7f0c0199;
        public static final int buttonLayout=0x7f0c0197;
        public static final int contentView=0x7f0c0193;
        public static final int material_background=0x7f0c0192;
        public static final int message=0x7f0c0196;
        public static final int message_content_root=0x7f0c0194;
        public static final int message_content_view=0x7f0c0195;
        public static final int progress_wheel=0x7f0c019a;
        public static final int title=0x7f0c0052;
        public static final int tv_loading=0x7f0c019b;
    }
    public static final class layout {
        public static final int lv_material_dialog=0x7f030065;
        public static final int lv_material_loading_dialog=0x7f030066;
    }
    public static final class string {
        public static final int cancel=0x7f050046;
        public static final int md_loading=0x7f0500ed;
        public static final int sure=0x7f05017b;
    }
    public static final class style {
        public static final int DialogTheme=0x7f0700d1;
    }
    public static final class styleable {
        /**
         * Attributes that can be used with a YDProgressView.
         * <p>Includes the following attributes:</p>
         * <table>
         * <colgroup align="left" />
         * <colgroup align="left" />
         * <tr><th>Attribute</th><th>Description</th></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_barColor com.youdao.ydmaterial:matProg_barColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_barSpinCycleTime com.youdao.ydmaterial:matProg_barSpinCycleTime}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_barWidth com.youdao.ydmaterial:matProg_barWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_circleRadius com.youdao.ydmaterial:matProg_circleRadius}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_fillRadius com.youdao.ydmaterial:matProg_fillRadius}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_linearProgress com.youdao.ydmaterial:matProg_linearProgress}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_progressIndeterminate com.youdao.ydmaterial:matProg_progressIndeterminate}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_rimColor com.youdao.ydmaterial:matProg_rimColor}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_rimWidth com.youdao.ydmaterial:matProg_rimWidth}</code></td><td></td></tr>
         * <tr><td><code>{@link #YDProgressView_matProg_spinSpeed com.youdao.ydmaterial:matProg_spinSpeed}</code></td><td></td></tr>
         * </table>
         * @see #YDProgressView_matProg_barColor
         * @see #YDProgressView_matProg_barSpinCycleTime
         * @see #YDProgressView_matProg_barWidth
         * @see #YDProgressView_matProg_circleRadius
         * @see #YDProgressView_matProg_fillRadius
         * @see #YDProgressView_matProg_linearProgress
         * @see #YDProgressView_matProg_progressIndeterminate
         * @see #YDProgressView_matProg_rimColor
         * @see #YDProgressView_matProg_rimWidth
         * @see #YDProgressView_matProg_spinSpeed
         */
        public static final int[] YDProgressView = {
            0x7f01015d, 0x7f01015e, 0x7f01015f, 0x7f010160,
            0x7f010161, 0x7f010162, 0x7f010163, 0x7f010164,
            0x7f010165, 0x7f010166
        };
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_barColor}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_barColor
         */
        public static final int YDProgressView_matProg_barColor = 1;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_barSpinCycleTime}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_barSpinCycleTime
         */
        public static final int YDProgressView_matProg_barSpinCycleTime = 5;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_barWidth}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_barWidth
         */
        public static final int YDProgressView_matProg_barWidth = 8;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_circleRadius}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_circleRadius
         */
        public static final int YDProgressView_matProg_circleRadius = 6;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_fillRadius}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_fillRadius
         */
        public static final int YDProgressView_matProg_fillRadius = 7;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_linearProgress}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_linearProgress
         */
        public static final int YDProgressView_matProg_linearProgress = 9;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_progressIndeterminate}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_progressIndeterminate
         */
        public static final int YDProgressView_matProg_progressIndeterminate = 0;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_rimColor}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_rimColor
         */
        public static final int YDProgressView_matProg_rimColor = 2;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_rimWidth}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_rimWidth
         */
        public static final int YDProgressView_matProg_rimWidth = 3;
        /**
         * <p>This symbol is the offset where the {@link com.youdao.ydmaterial.R.attr#matProg_spinSpeed}
         * attribute's value can be found in the {@link #YDProgressView} array.
         *
         * @attr name com.youdao.ydmaterial:matProg_spinSpeed
         */
        public static final int YDProgressView_matProg_spinSpeed = 4;
    };
}
