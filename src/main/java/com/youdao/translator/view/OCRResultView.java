/*
 * Overlays translated OCR text on an image. The view draws a translucent shade, resizes and
 * centers itself to the scaled image, and adds one rotated text view per recognized region.
 * Translation and keyword results arrive as JSON. Keywords are filtered for overlaps, mapped from
 * offsets in the joined text to a region and an offset within it, and turned into clickable spans
 * that open a bottom dialog with a web page. setActivity must be called before drawResult, because
 * the shade, the text views and the dialog are all built from the activity. Each drawResult call
 * adds views without removing earlier ones.
 */
package com.youdao.translator.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.youdao.translator.R;
import com.youdao.translator.common.utils.Stats;
import com.youdao.translator.common.utils.YLog;
import com.youdao.translator.model.ocr.KeyWordsResult;
import com.youdao.translator.model.ocr.OCRBoundingBox;
import com.youdao.translator.model.ocr.OCRRegion;
import com.youdao.translator.model.ocr.OCRResult;
import com.youdao.translator.model.ocr.TransKeyWords;
import com.youdao.yjson.YJson;

import java.util.HashMap;

public class OCRResultView extends FrameLayout {

    /**
     * Used as the context for created views and as the owner of the dialog. It stays null until
     * setActivity is called.
     */
    private Activity mActivity;

    /**
     * Built lazily by initDialog, and only when the keyword result has at least one entry.
     */
    private Dialog mDialog;
    private TextView dialog_title;
    private WebView dialog_webview;

    /**
     * Set to true once any keyword span is clicked.
     */
    private boolean keywordsClicked = false;


    public OCRResultView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OCRResultView(Context context) {
        this(context, null);
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * Display the translate result on the original image.
     *
     * @param transResult translate result information in JSON format.
     *                    (box angle, coordinates, string content, etc.)
     * @param keywordsResult keywords result information in JSON format.
     * @param boxScale the box scale.
     * @param height the height of the original image.
     * @param width the width of the original image.
     */
    public void drawResult(String transResult, String keywordsResult, float boxScale, int height, int width) {

        YLog.d("boxScale: " + boxScale);
        //  1. draw shade img
        drawShade(boxScale, height);

        // 2. change view params
        int margins_y = (getHeight() - ((int) (height * boxScale))) / 2;
        YLog.d("startY: " + margins_y);
        // margins_y centers the scaled image vertically. For example, a view 1000 px tall and a
        // 600 px image at scale 1.0 give a top margin of 200.
        LayoutParams params = new LayoutParams((int) (width * boxScale), (int) (height * boxScale));
        params.setMargins(0, margins_y, 0, 0);
        this.setLayoutParams(params);
        this.requestLayout();

        // 3. draw translate result
        int startY = 0;
        // A result that fails to parse to an object leaves only the shade drawn.
        OCRResult temp = YJson.getObj(transResult, OCRResult.class);
        if (temp != null) {
            OCRRegion[] regions = temp.getRegions();
            // dealKeyWords also creates the dialog when keywords exist, so spans built below can
            // open it.
            KeyWordsResult testKeywordsResult = YJson.getObj(keywordsResult, KeyWordsResult.class);
            HashMap<String, TransKeyWords> keyWordsMap = dealKeyWords(regions, testKeywordsResult);
            if (regions != null) {
                float textAngle = 0;
                if (temp.getTextAngle() != null) {
                    // The angle arrives as a string. A value that is not a number makes
                    // Float.valueOf throw NumberFormatException.
                    textAngle = Float.valueOf(temp.getTextAngle());
                }
                String orientation = temp.getOrientation();
                // Width and height are rescaled here, matching the scaled values used for the
                // layout params above.
                width = (int) (width * boxScale);
                height = (int) (height * boxScale);
                // The loop index i is the region index that dealKeyWords assigned to each keyword.
                for (int i = 0; i < regions.length; i++) {
                    OCRRegion reg = regions[i];
                    OCRBoundingBox boundingBox = reg.getBoundingBox();
                    int lines = reg.getLineSize();
                    boundingBox.setScale(boxScale);

                    // translate result
                    String srcString = reg.getTranContent();
                    final TextView textView = getRotatedTextView(srcString, orientation, width, height, startY, boundingBox, textAngle, lines);

                    // set clickable spans for key words.
                    SpannableStringBuilder ssb = new SpannableStringBuilder(srcString);
                    for (final TransKeyWords keyWords : keyWordsMap.values()) {
                        if (keyWords != null && keyWords.getRegionIndex() == i) {
                            // A span is added only when the keyword lies fully inside this
                            // region's text. For example, with text length 10, a keyword at 8 of
                            // length 3 would end at 11 and is skipped.
                            if ((keyWords.getPosition()) < ssb.length() && (keyWords.getPosition() + keyWords.getText().length()) <= ssb.length()) {
                                ssb.setSpan(new NoLineClickableSpan() {
                                    @Override
                                    public void onClick(View widget) {
                                        showWikiDialog(keyWords.getText());
                                        Stats.doEventStatistics(Stats.StatsType.click, "newocr_keyword_click");
                                        keywordsClicked = true;
                                    }
                                }, keyWords.getPosition(), keyWords.getPosition() + keyWords.getText().length(), 0);
                            }
                        }
                    }

                    // Returning true marks the long press as handled, so it goes no further.
                    textView.setOnLongClickListener(new OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            return true;
                        }
                    });

                    // LinkMovementMethod is what routes touches to ClickableSpan.onClick.
                    textView.setMovementMethod(LinkMovementMethod.getInstance());
                    textView.setText(ssb, TextView.BufferType.SPANNABLE);

                    // add textView into OCRResultView.
                    addView(textView);
                }
            }
        }
    }

    /**
     * Drawn in the link color without an underline. onClick is empty, so each use overrides it.
     */
    public class NoLineClickableSpan extends ClickableSpan {
        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
        }
    }

    /**
     * Runs at most once, because mDialog is non-null afterwards. Without an activity no dialog is
     * made.
     */
    private void initDialog() {
        if (mActivity != null && mDialog == null) {
            mDialog = new Dialog(mActivity);
            LayoutInflater inflater = mActivity.getLayoutInflater();
            View view = inflater.inflate(R.layout.popup_wiki, null);
            mDialog.setContentView(view);
            dialog_title = (TextView)view.findViewById(R.id.title_keywords);
            dialog_webview = (WebView)view.findViewById(R.id.keyword_wiki);
            view.findViewById(R.id.close_wiki).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                    }
                }
            });
            dialog_webview.getSettings().setSupportZoom(true);
            dialog_webview.getSettings().setUseWideViewPort(true);
            dialog_webview.getSettings().setLoadWithOverviewMode(true);
            dialog_webview.getSettings().setDisplayZoomControls(true);
            dialog_webview.getSettings().setJavaScriptEnabled(true);

            Window m_window = mDialog.getWindow();
            if (m_window != null) {
                m_window.setBackgroundDrawableResource(android.R.color.transparent);
                m_window.setGravity(Gravity.BOTTOM);
                m_window.setWindowAnimations(R.style.show_Webview_anim);
                DisplayMetrics d = new DisplayMetrics();
                mActivity.getWindowManager().getDefaultDisplay().getMetrics(d);
                WindowManager.LayoutParams p = m_window.getAttributes();
                // The window is 80% of the screen height and full width, anchored at the bottom.
                // For example, a 1920 px tall screen gives 1536 px.
                p.height = (int) (d.heightPixels * 0.8);
                p.width = d.widthPixels;
                m_window.setAttributes(p);
            }
        }
    }

    private void showWikiDialog(String keywords) {
        dialog_title.setText(keywords);
        // The keyword is percent-encoded with Uri.encode before being placed in the query.
        String html = "https://dict.youdao.com/search?q=bk:" + Uri.encode(keywords) + "&keyfrom=wiki.related&le=eng";
        dialog_webview.loadUrl(html);
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }


    /**
     * Keyword positions are offsets into all region texts joined together. The first keyword is
     * always kept. A later keyword replaces any earlier kept one that it fully covers. It is also
     * added when it starts after line_end, the furthest end among earlier used keywords. For
     * example, with A at 0 to 3, B at 2 to 7 is dropped, while C at 0 to 6 replaces A. A replaced
     * keyword keeps its used flag, so its end still counts toward line_end. The map is keyed by
     * text, so keywords with the same text share one entry.
     */
    private HashMap<String, TransKeyWords> dealKeyWords(OCRRegion[] regions, KeyWordsResult keyWordsResult) {

        HashMap<String, TransKeyWords> keyWordsMap = new HashMap<String, TransKeyWords>();
        if (keyWordsResult != null) {
            TransKeyWords[] keyWordsList = keyWordsResult.getWordsList();
            if (keyWordsList.length > 0) {
                // init the wiki dialog.
                initDialog();
                for (int i = 0; i < keyWordsList.length; i++) {
                    keyWordsList[i].setUsed(false);
                }
                keyWordsMap.put(keyWordsList[0].getText(), keyWordsList[0]);
                keyWordsList[0].setUsed(true);
                for (int i = 1; i < keyWordsList.length; i++) {
                    // check if key words are overlapped.
                    int start = keyWordsList[i].getPosition();
                    int end = start + keyWordsList[i].getText().length();
                    int line_end = 0;
                    for (int j = 0; j < i; j++) {
                        if (keyWordsList[j].isUsed()) {
                            int start_temp = keyWordsList[j].getPosition();
                            int end_temp = start_temp + keyWordsList[j].getText().length();
                            if (end_temp > line_end) line_end = end_temp;
                            if (start <= start_temp && end >= end_temp) {
                                keyWordsMap.remove(keyWordsList[j].getText());
                                keyWordsMap.put(keyWordsList[i].getText(), keyWordsList[i]);
                                keyWordsList[i].setUsed(true);
                            }
                        }
                    }
                    if (start > line_end) {
                        keyWordsMap.put(keyWordsList[i].getText(), keyWordsList[i]);
                        keyWordsList[i].setUsed(true);
                    }
                }
            }
        }
        // calculate key word positions.
        if (keyWordsMap.keySet().size() > 0) {
            // Subtracts each region's text length until the offset falls inside a region. For
            // example, with regions of length 10 and 8, offset 13 becomes offset 3 in region 1. An
            // offset past every region gets an index equal to the region count, which matches no
            // region. Positions are changed in place.
            for (TransKeyWords word_temp : keyWordsMap.values()) {
                int line_index = 0;
                for (OCRRegion region : regions) {
                    if (word_temp.getPosition() < region.getTranContent().length()) {
                        break;
                    } else {
                        word_temp.setPosition(word_temp.getPosition() - region.getTranContent().length());
                        line_index++;
                    }
                }
                word_temp.setRegionIndex(line_index);
            }
        }
        for (TransKeyWords word_temp : keyWordsMap.values()) {
            YLog.d(word_temp.toString());
        }
        return keyWordsMap;
    }

    /**
     * Add a shade view on original image.
     *
     * @param boxScale the bounding box scale.
     * @param height the height of the original image.
     */
    private void drawShade(float boxScale, int height) {
        // The shade spans the full width and the scaled image height, and is made translucent by
        // setAlpha(0.5f).
        LayoutParams paramsShade = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (height * boxScale));
        // Zero keeps the shade at this view's top, which drawResult has already moved down by
        // margins_y.
        int startY = 0;
        paramsShade.setMargins(0, startY, 0, 0);
        View view_shade = new View(mActivity);
        view_shade.setBackgroundColor(0xFF000000);
        view_shade.setAlpha(0.5f);
        view_shade.setLayoutParams(paramsShade);
        this.addView(view_shade);
    }

    /**
     * Generate rotated text on the original image.
     *
     * @param text the translate text content.
     * @param orientation the orientation of the original image.
     * @param width the width of the original image.
     * @param height the height of the original image.
     * @param startY the bounding box start Y.
     * @param boundingBox the bounding box coordinates.
     * @param textAngle the angle of the text.
     * @param lines the lines of the text.
     * @return the view of the rotated text.
     */
    private TextView getRotatedTextView(String text, String orientation, int width, int height, int startY, OCRBoundingBox boundingBox, float textAngle, int lines) {
        // Turns the box's top-left corner around the image center by the orientation angle plus
        // the text angle. For 90 or 270 degrees, the corner is first shifted by (height - width) /
        // 2 because the axes swap. For example, with width 600, height 800, orientation Right and
        // a box at (300, 0), the shift gives (200, 100), and rotating by 90 degrees about (300,
        // 400) gives (600, 300).
        int srcX = boundingBox.getX();
        int srcY = boundingBox.getY();

        float degree = getRotationDegree(orientation);
        int tarX, tarY;
        int center_x = width / 2;
        int center_y = height / 2;
        if (degree == DEGREE_LEFT || degree == DEGREE_RIGHT) {
            srcX = srcX - ((height - width) / 2);
            srcY = srcY + ((height - width) / 2);
        }

        degree += textAngle;
        float radian = (float) (degree / 180 * Math.PI);
        tarX = (int) ((srcX - center_x) * Math.cos(radian) - (srcY - center_y) * Math.sin(radian) + center_x);
        tarY = (int) ((srcX - center_x) * Math.sin(radian) + (srcY - center_y) * Math.cos(radian) + center_y);
        // drawResult passes 0, so this adds no offset there.
        tarY += startY;

        AutoResizeTextView resultView = new AutoResizeTextView(mActivity);
        LayoutParams paramsResult = new LayoutParams(boundingBox.getWidth(), boundingBox.getHeight());
        paramsResult.setMargins(tarX, tarY, 0, 0);
        resultView.setLayoutParams(paramsResult);
        // The text size is the box height split across its lines. For example, 90 px and 3 lines
        // give 30 px.
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) boundingBox.getHeight() / lines);
        // The pivot at the top-left makes the view rotate about the corner placed at (tarX, tarY),
        // matching the rotated point computed above.
        resultView.setPivotX(0);
        resultView.setPivotY(0);
        resultView.setRotation(degree);
        resultView.setIncludeFontPadding(false);
        resultView.setMinTextSize(4);
        resultView.setText(text);
        resultView.setTextColor(0xFFFFFFFF);
        return resultView;
    }

    // degree definition.
    private static float DEGREE_UP = 0;
    /**
     * These are static but not final.
     */
    private static float DEGREE_RIGHT = 90;
    private static float DEGREE_DOWN = 180;
    private static float DEGREE_LEFT = 270;

    /**
     * Any string other than Left, Down or Right maps to 0 degrees. A null orientation throws
     * NullPointerException at equals.
     */
    private float getRotationDegree(String orientation) {
        float degree = 0;
        if (orientation.equals("Left")) {
            degree = DEGREE_LEFT;
        } else if (orientation.equals("Down")) {
            degree = DEGREE_DOWN;
        } else if (orientation.equals("Right")) {
            degree = DEGREE_RIGHT;
        } else {
            degree = DEGREE_UP;
        }
        return degree;
    }

}
