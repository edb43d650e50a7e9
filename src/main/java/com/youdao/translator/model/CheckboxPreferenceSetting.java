/*
 * Checkbox descriptor whose value is read and committed through the PreferenceSetting singleton
 * under its key, with optional on and off summaries.
 */
package com.youdao.translator.model;

import android.text.TextUtils;

import com.youdao.translator.env.PreferenceSetting;

public class CheckboxPreferenceSetting extends BasicPreferenceSetting {
    private String summaryOn;
    private String summaryOff;
    public String getSummary(boolean isOn){
        // An empty or null state summary falls back to the shared summary; for example, with
        // summaryOn unset, isOn true returns getSummary().
        return isOn?(TextUtils.isEmpty(summaryOn)?getSummary():summaryOn):((TextUtils.isEmpty(summaryOff))? getSummary():summaryOff);
    }
    public void setSummaryOff(String off){
        this.summaryOff = off;
    }
    public void setSummaryOn(String on){
        this.summaryOn = on;
    }
    public boolean getValue(){
        return PreferenceSetting.getInstance().getBoolean(getKey());
    }
    public CheckboxPreferenceSetting putValue(boolean s){
        PreferenceSetting.getInstance().putBoolean(getKey(), s);

        return this;
    }

}
