/*
 * Subclass of PinnedSectionListView that adds only the two XML-inflation constructors and passes
 * them straight to the library list, so it can be declared in layouts.
 */
package com.youdao.translator.view;

import android.content.Context;
import android.util.AttributeSet;

import de.halfbit.pinnedsection.PinnedSectionListView;

/**
 * List with pinned section headers (the language lists).
 */
public class SectionListView extends PinnedSectionListView {

    public SectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
