/*
 * Stand-in for the Mobile OCR Engine SDK's layout classes (com.mitavik.mobile.ocr4.layout), which are not
 * served: written from their callers; only the members they use.
 */
package com.mitavik.mobile.ocr4.layout;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.Collection;

/** A part of an image made of rectangles. */
public final class MocrImageRegion {
    private final ArrayList<Rect> _rects = new ArrayList<Rect>();

    public MocrImageRegion() {
    }

    public Collection<Rect> getRects() {
        return _rects;
    }
}
