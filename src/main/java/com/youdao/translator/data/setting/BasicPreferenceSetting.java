/*
 * Plain holder for a setting row's four strings, all null until set.
 */
package com.youdao.translator.data.setting;

/**
 * A setting row: its preference key, title, summary and the default value as text.
 */
public class BasicPreferenceSetting {
    private String key;
    private String title;
    private String summary;
    /**
     * The default is kept as text, so a reader must convert it to the setting's own type, for
     * example "true" to a boolean.
     */
    private String defaultValue;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSummary() {
        return summary;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }
}
