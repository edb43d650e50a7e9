/*
 * Slider descriptor whose integer value is read and committed through the PreferenceSetting
 * singleton under its key, falling back to the descriptor's default.
 */
package com.youdao.translator.model;

import com.youdao.translator.env.PreferenceSetting;

public class SliderPreferenceSetting extends BasicPreferenceSetting {
    public int getValue(){
        return PreferenceSetting.getInstance().getInt(getKey());
    }

    public SliderPreferenceSetting putValue(int s){
        PreferenceSetting.getInstance().putInt(getKey(), s);

        return this;
    }
}
