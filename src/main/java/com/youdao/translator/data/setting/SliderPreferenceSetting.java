/*
 * An integer setting read from and written to the shared PreferenceSetting store under the
 * inherited key; putValue returns this so calls can be chained.
 */
package com.youdao.translator.data.setting;

import com.youdao.translator.common.env.PreferenceSetting;

public class SliderPreferenceSetting extends BasicPreferenceSetting {

    public SliderPreferenceSetting() {}

    public int getValue() {
        return PreferenceSetting.getInstance().getInt(getKey());
    }

    public SliderPreferenceSetting putValue(int value) {
        PreferenceSetting.getInstance().putInt(getKey(), value);
        return this;
    }
}
