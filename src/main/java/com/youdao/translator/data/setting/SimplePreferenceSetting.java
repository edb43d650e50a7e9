/*
 * Adds nothing to BasicPreferenceSetting and has no typed stored value.
 */
package com.youdao.translator.data.setting;

public class SimplePreferenceSetting extends BasicPreferenceSetting {
    public SimplePreferenceSetting() {}
}
