/*
 * A boolean setting whose value is stored in the shared PreferenceSetting store under the
 * inherited key, with separate on and off summaries.
 */
package com.youdao.translator.data.setting;

import android.text.TextUtils;

import com.youdao.translator.common.env.PreferenceSetting;

public class CheckboxPreferenceSetting extends BasicPreferenceSetting {

    public CheckboxPreferenceSetting() {}

    private String summaryOff;
    private String summaryOn;

    /**
     * Each state's summary falls back to the inherited getSummary() when it is null or empty, e.g.
     * isOn true with summaryOn empty returns getSummary().
     */
    public String getSummary(boolean isOn) {
        return isOn ? (TextUtils.isEmpty(summaryOn)
                ? getSummary() : summaryOn) : (TextUtils.isEmpty(summaryOff) ? getSummary() : summaryOff);
    }


    public void setSummaryOff(String summaryOff) {
        this.summaryOff = summaryOff;
    }
    public void setSummaryOn(String summaryOn) {
        this.summaryOn = summaryOn;
    }

    public boolean getValue() {
        return PreferenceSetting.getInstance().getBoolean(getKey());
    }

    /**
     * Writes straight to the store and returns this, so calls can be chained.
     */
    public CheckboxPreferenceSetting putValue(boolean value) {
        PreferenceSetting.getInstance().putBoolean(getKey(), value);
        return this;
    }
}
