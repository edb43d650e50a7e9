package com.youdao.ocr.common;

/**
 * A band of image rows, from startY to endY.
 */
public class YDRange {
    private final int startY;
    private final int endY;

    /**
     * Immutable: both rows are fixed at construction.
     */
    public YDRange(int startY, int endY) {
        this.startY = startY;
        this.endY = endY;
    }

    public int getStartY() {
        return startY;
    }
}
