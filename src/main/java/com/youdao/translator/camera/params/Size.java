/*
 * Holds an immutable pixel width and height; equality needs both to match, and ordering is by
 * area, with width breaking ties.
 */
package com.youdao.translator.camera.params;

/**
 * A camera size in pixels, ordered by area.
 */
public class Size implements Comparable<Size> {
    private final int mWidth;
    private final int mHeight;

    public Size(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Size)) {
            return false;
        }
        Size size = (Size) o;
        return mWidth == size.mWidth && mHeight == size.mHeight;
    }

    @Override
    public int hashCode() {
        // Uses the same rotate-and-XOR mix as AspectRatio.
        return mHeight ^ ((mWidth << (Integer.SIZE / 2)) | (mWidth >>> (Integer.SIZE / 2)));
    }

    @Override
    public int compareTo(Size another) {
        // Long multiplication keeps large areas from overflowing int; equal areas such as 1200×800
        // and 800×1200 fall back to width, so 800×1200 sorts first and a TreeSet keeps both.
        int byArea = Long.compare((long) mWidth * mHeight, (long) another.mWidth * another.mHeight);
        return byArea != 0 ? byArea : Integer.compare(mWidth, another.mWidth);
    }
}
