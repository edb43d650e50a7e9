/*
 * Colors the bold runs of an HTML snippet by wrapping them in font tags, returned either as a
 * String or as a Spanned parsed by Html.fromHtml; the overloads without a color use RED.
 */
package com.youdao.translator.common.utils;

import android.text.Html;
import android.text.Spanned;

public class HtmlStyleUtils {

    public static final String BLUE = "#00BCD4";
    public static final String RED = "#FF5F76";
    public static final String GRAY = "#757575";
    public static final String BLACK = "#212121";

    public static Spanned highlightTagB(String source) {
        return highlightTagB(source, RED, false);
    }

    public static Spanned highlightTagB(String source, boolean isKeepTag) {
        return highlightTagB(source, RED, isKeepTag);
    }

    public static String highlightTagBStr(String source) {
        return highlightTagBStr(source, RED, false);
    }

    public static String highlightTagBStr(String source, boolean isKeepTag) {
        return highlightTagBStr(source, RED, isKeepTag);
    }

    public static String highlightTagBStr(String source, String color, boolean isKeepTag) {
        // With isKeepTag the bold tags stay inside the font, e.g. "a<b>x</b>" becomes "a<font
        // color='#FF5F76'><b>x</b></font>"; without it they are swapped for the font tags, giving
        // "a<font color='#FF5F76'>x</font>".
        return isKeepTag
                ? source.replace("</b>", "</b></font>").replace("<b>", "<font color='" + color + "'><b>")
                : source.replace("</b>", "</font>").replace("<b>", "<font color='" + color + "'>");
    }

    public static Spanned highlightTagB(String source, String color, boolean isKeepTag) {
        return Html.fromHtml(highlightTagBStr(source, color, isKeepTag));
    }

}
