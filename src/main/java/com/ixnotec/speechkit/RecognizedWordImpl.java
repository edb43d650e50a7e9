/*
 * Plain holder of one recognised word: public fields keep its text, start and end times, the two
 * spacing flags and its confidence, and each getter returns its field unchanged.
 */
package com.ixnotec.speechkit;

class RecognizedWordImpl implements RecognizedWord {

    public String text;
    public long start;
    public long end;
    public boolean noSpaceBefore;
    public boolean noSpaceAfter;
    public double confidence;

    @Override
    public String getText() {
        return text;
    }

    @Override
    public long getStartTime() {
        return start;
    }

    @Override
    public long getEndTime() {
        return end;
    }

    @Override
    public boolean hasNoSpaceBefore() {
        return noSpaceBefore;
    }

    @Override
    public boolean hasNoSpaceAfter() {
        return noSpaceAfter;
    }

    @Override
    public double getConfidence() {
        return confidence;
    }
}
