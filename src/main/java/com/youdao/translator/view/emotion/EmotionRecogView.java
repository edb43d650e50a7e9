/*
 * Holds one face's result as plain data: EmotionParams joins an ImageParams box, a ScoreParams set
 * and two description strings. Every field is private with only a getter, and there are no setters
 * or constructors with arguments, so the values can only be filled through field reflection.
 * Fields that are never filled read as null or 0.
 */
package com.youdao.translator.view.emotion;

/**
 * What the emotion server tells of one face: where it is in the picture, its eight emotion scores
 * and a short description in English and Chinese.
 */
public class EmotionRecogView {

    /**
     * Any of the four parts returns null if the data never set it.
     */
    public static class EmotionParams {
        private ImageParams imageParams;
        private ScoreParams scoreParams;
        private String engDescription;
        private String chiDescription;

        public ImageParams getImageParams() {
            return imageParams;
        }

        public ScoreParams getScoreParams() {
            return scoreParams;
        }

        public String getEngDescription() {
            return engDescription;
        }

        public String getChiDescription() {
            return chiDescription;
        }
    }

    /** The face's box in the picture's pixels. */
    public static class ImageParams {
        /**
         * left and top are the box's upper-left corner; its right edge is left + width and its
         * bottom edge is top + height.
         */
        private int left;
        private int top;
        private int width;
        private int height;

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /** The eight scores, each between 0 and 1. */
    public static class ScoreParams {
        /**
         * These are primitive doubles, so a score the data leaves out reads as 0, which looks the
         * same as a real score of 0.
         */
        private double anger;
        private double contempt;
        private double neutral;
        private double sadness;
        private double happiness;
        private double fear;
        private double disgust;
        private double surprise;

        public double getAnger() {
            return anger;
        }

        public double getContempt() {
            return contempt;
        }

        public double getNeutral() {
            return neutral;
        }

        public double getSadness() {
            return sadness;
        }

        public double getHappiness() {
            return happiness;
        }

        public double getFear() {
            return fear;
        }

        public double getDisgust() {
            return disgust;
        }

        public double getSurprise() {
            return surprise;
        }
    }
}
