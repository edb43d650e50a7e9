package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.language.Language;
import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the configuration data for an ElVis session.
 */
public final class ElvisConfig implements JSONCompliant {
    private static final String KEY_BINFILE = "binfile";
    private static final String KEY_QUALITY = "quality";
    private static final String KEY_SAMPLING_RATE = "sampling_rate";
    private static final String KEY_LANGUAGE = "language";
    /**
     * Either binfile is set with language and quality null, or language and quality are set with
     * binfile null; toJSON chooses which keys to write by checking language.
     */
    final String language;
    final int samplingRate;
    final String quality;
    final String binfile;

    /**
     * Constructor for loading a specific local bin file. Use this only to load a model that's not
     * located in the standard installation directory.
     * 
     * @param binfile
     *            The file name of the bin file.
     */
    public ElvisConfig(String binfile) {
        // With a bin file the sampling rate is left at 0, and the language and quality are left
        // null.
        Checker.checkStringArgForNullOrEmpty("binfile", binfile);

        this.language = null;
        this.quality = null;
        this.samplingRate = 0;
        this.binfile = binfile;
    }
    
    /**
     * Constructor accepting an unspecified language.
     * 
     * @param samplingRate in Hz
     */
    public ElvisConfig(int samplingRate) { this(LangSpecs.UNSPECIFIED, "unspecified", samplingRate); }

    /**
     * Constructor taking an ElVis language.
     * @param language
     * @param samplingRate in Hz
     */
    public ElvisConfig(ElvisLanguage language, int samplingRate) {
    	this(language, "unspecified", samplingRate);
    }
    
    /**
     * Constructor taking an ElVis language.
     * 
     * @param language
     * @param quality
     * @param samplingRate in Hz
     */
    public ElvisConfig(ElvisLanguage language, String quality, int samplingRate) {
    	Checker.checkArgForNull("language", language);
    	Checker.checkArgForNull("quality", quality);
        this.language = language.name;
        this.quality = quality;
        this.samplingRate = samplingRate;
        this.binfile = null;
    }
    
    /**
     * Constructor taking a Language.
     * @param language
     * @param samplingRate in Hz
     */
    public ElvisConfig(Language language, int samplingRate) {
    	this(language, "unspecified", samplingRate);
    }
    
    
    /**
     * Constructor taking a Language.
     * @param language
     * @param quality
     * @param samplingRate in Hz
     */
    public ElvisConfig(Language language, String quality, int samplingRate) {
    	Checker.checkArgForNull("language", language);
    	Checker.checkArgForNull("quality", quality);
        // Stores only the ElVis language name, so a Language and its ElvisLanguage yield the same
        // config.
        ElvisLanguage elvisLanguage = language.getElvisLanguage();
        this.language = elvisLanguage.name;
        this.quality = quality;
        this.samplingRate = samplingRate;
        this.binfile = null;
    }
    
    /**
     * Private constructor taking the raw language name, used when restoring from JSON.
     */
    private ElvisConfig(String language, String quality, int samplingRate) {
        this.language = language;
        this.samplingRate = samplingRate;
        this.quality = quality;
        this.binfile = null;
    }
    
    @Override
    public JSONObject toJSON() {

        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        if(language != null) {
            o.tryPut(KEY_LANGUAGE, language);
            o.tryPut(KEY_QUALITY, quality);
            o.tryPut(KEY_SAMPLING_RATE, samplingRate);
        } else {
            o.tryPut(KEY_BINFILE, binfile);
        }

        return o;
    }

    public static ElvisConfig createFromJSON(JSONObject json) throws JSONException {

        // A present binfile key takes priority; otherwise language, quality and sampling_rate are
        // all required.
        String binfile = json.optString(KEY_BINFILE, null);
        if (binfile != null) {
            return new ElvisConfig(binfile);
        }
        return new ElvisConfig(json.getString(KEY_LANGUAGE), json.getString(KEY_QUALITY), json.getInt(KEY_SAMPLING_RATE));
    }
}
