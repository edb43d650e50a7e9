package com.ixnotec.dragon.toolkit.elvis;

/**
 * A compact data structure holding information about a bin file.
 */
public final class ElvisModelInfo {
    /**
     * An ElVis Language object
     */
    public final ElvisLanguage language;

    /**
     * The quality of the model represented in the bin file.
     */
	public final String quality;
	
    /**
     * The frequency supported by this model in Hz.
     */
    public final int frequencyHz;
    
    /**
     * Package-private; the fields are not checked, and toString throws NullPointerException if
     * language is null.
     */
    ElvisModelInfo(ElvisLanguage language, String quality, int freqHz) {
    	this.language = language;
    	this.quality = quality;
    	this.frequencyHz = freqHz;
    }
    
    @Override
    public String toString() {
    	return language.toString() + ", " + quality + ", " + frequencyHz + "Hz";
    }
}
