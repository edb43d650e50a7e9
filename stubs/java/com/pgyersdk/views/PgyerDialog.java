/*
 * Stand-in for the Pgyer feedback SDK's dialog settings (com.pgyersdk, not served by a package registry):
 * only the member the app calls. The colour is applied to the title of the feedback dialog that
 * PgyFeedback shows.
 */
package com.pgyersdk.views;

public class PgyerDialog {

    private static String titleBackgroundColor = "#2E7BD6";

    public static void setDialogTitleBackgroundColor(String color) {
        titleBackgroundColor = color;
    }

    public static String getDialogTitleBackgroundColor() {
        return titleBackgroundColor;
    }
}
