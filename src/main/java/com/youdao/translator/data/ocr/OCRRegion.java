/*
 * Plain holder for one region of an OCR result. It keeps the bounding box as a raw string, along
 * with the translated content, line count, text, line spacing and line height. Setters fill the
 * fields, and the box is turned into an object only when it is read.
 */
package com.youdao.translator.data.ocr;

public class OCRRegion {
    private String boundingBox;
    private String tranContent;
    private int linesCount;
    private String context;
    private int linespace;
    private int lineheight;

    public String toString() {
        // Line count and context are left out of this text.
        return "region boundingBox:" + boundingBox + "\n" + "tansContent: " + tranContent + "\n" + "linespace: " + linespace + "\n" + "lineheight: " + lineheight;
    }

    public OCRBoundingBox getBoundingBox() {
        // Builds a new OCRBoundingBox from the stored string on every call, so parsing happens in
        // OCRBoundingBox and callers never share an instance.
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


    public int getLinesCount() {
        return linesCount;
    }

    public void setLinesCount(int linesCount) {
        this.linesCount = linesCount;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public int getLinespace() {
        return linespace;
    }

    public void setLinespace(int linespace) {
        this.linespace = linespace;
    }

    public int getLineheight() {
        return lineheight;
    }

    public void setLineheight(int lineheight) {
        this.lineheight = lineheight;
    }
}
