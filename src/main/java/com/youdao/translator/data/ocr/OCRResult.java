package com.youdao.translator.data.ocr;

/**
 * The OCR and translation server's answer for a photo: its text regions, the text's angle in degrees
 * and the picture's orientation ("Up", "Left", "Down" or "Right").
 */
public class OCRResult {
    private String orientation;
    /**
     * Kept as a String; it has to be parsed before it is used as a number of degrees.
     */
    private String textAngle;
    /**
     * Null, not empty, when the answer carries no regions.
     */
    private OCRRegion[] regions;

    public String getOrientation() {
        return orientation;
    }

    public String getTextAngle() {
        return textAngle;
    }

    public OCRRegion[] getRegions() {
        return regions;
    }
}
