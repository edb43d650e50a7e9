/*
 * Holds a questionnaire's title, address and show flag. show is false until set, and the strings
 * are null until set.
 */
package com.youdao.translator.data;

public class QuestionnaireInfo {
    private String title;
    private String url;
    private boolean show;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
