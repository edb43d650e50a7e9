/*
 * Descriptor that adds nothing to BasicPreferenceSetting, used for rows carrying only a key and a
 * title.
 */
package com.youdao.translator.model;

public class SimplePreferenceSetting extends BasicPreferenceSetting {
}
