/*
 * Holds one private title field with no accessors.
 */
package com.youdao.translator.model;

public class InfolineItem {
    private String title;
}
