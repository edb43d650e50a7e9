/*
 * A pinned-section list that can only be built from XML, since both constructors take attributes.
 * It also gives the library's adapter interface a name nested under this view.
 */
package com.youdao.ydvoicetranslator.view;

import android.content.Context;
import android.util.AttributeSet;

import de.halfbit.pinnedsection.PinnedSectionListView;

/**
 * The language list with pinned section headers.
 */
public class VoiceSectionListView extends PinnedSectionListView {

    public VoiceSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VoiceSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Adds no method to the library's adapter interface.
     */
    public interface PinnedSectionListAdapter extends PinnedSectionListView.PinnedSectionListAdapter {
    }
}
