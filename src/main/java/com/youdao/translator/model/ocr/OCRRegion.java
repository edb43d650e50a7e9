/*
 * Describes one recognized region: the raw bounding-box string, the translated content, a line
 * count and a context string; getBoundingBox builds a new OCRBoundingBox from the raw string on
 * each call.
 */
package com.youdao.translator.model.ocr;

public class OCRRegion {

    private String boundingBox;

    private String tranContent;

    private int lineSize;

    private String context;

    @Override
    public String toString() {

        // Only the bounding box string and translated content appear here; line size and context
        // are left out.
        String str = "region boundingBox:" + boundingBox + "\ntansContent: " + tranContent;
        return str;
    }

    public OCRBoundingBox getBoundingBox() {
        return new OCRBoundingBox(boundingBox);
    }

    public void setBoundingBox(String boundingBox) {
        this.boundingBox = boundingBox;
    }

    public String getTranContent() {
        return tranContent;
    }

    public void setTranContent(String tranContent) {
        this.tranContent = tranContent;
    }

    public int getLineSize() {
        return lineSize;
    }

    public void setLineSize(int lineSize) {
        this.lineSize = lineSize;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }
}
