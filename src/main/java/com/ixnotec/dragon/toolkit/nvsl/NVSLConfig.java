/*
 * Carries the settings for speaker identification. Three file names are checked and fixed at
 * construction, and a calibration file can be set later. It also holds a false-score mean and
 * standard deviation, plus audio and speech length and level bounds with defaults. Only the three
 * file names and the mean and std round-trip through JSON, so createFromJSON returns default
 * lengths, thresholds and no calibration file.
 */
package com.ixnotec.dragon.toolkit.nvsl;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

public class NVSLConfig implements JSONCompliant {
    private static final String KEY_XMLCONFFILE = "xmlconffile";
    private static final String KEY_SPKIDFILE = "spkidfile";
    private static final String KEY_LANGIDFILE = "langidfile";
    private static final String KEY_FALSEMEAN = "falsemean";
    private static final String KEY_FALSESTD = "falsestd";

    /**
     * The defaults are mean 0 and std 1. Both are written by toJSON and both are required by
     * createFromJSON.
     */
    float falseMean = 0.0F;
    float falseStd = 1.0F;

    /**
     * These length bounds and the level thresholds below can be set freely. Nothing enforces min
     * <= max or a sign, and none of them is serialized.
     */
    float minAudioLength = 1.0F;
    float maxAudioLength = 600.0F;
    
    float minSpeechLength = 0.0F;
    float maxSpeechLength = 500.0F;

    float audioNoisyThreshold = 10.0F;
    float audioSoftThreshold = 2.0F;
    float audioLoudThreshold= 600.0F;

    final String xmlConfFile;
    final String speakerIdFile;
    final String languageIdFile;
    /**
     * This is the only non-final file name. It stays null until setCalibrationFile, which also
     * accepts null.
     */
    String calibrationFile;

    /**
     * xmlConfFile and speakerIdFile must be non-null and non-empty. languageIdFile may be null,
     * which turns language ID off, but it must not be empty, else the Checker call fails before
     * any field is set.
     */
    public NVSLConfig(String xmlConfFile, String speakerIdFile, String languageIdFile) {
        Checker.checkStringArgForNullOrEmpty("xmlConfFile", xmlConfFile);
        Checker.checkStringArgForNullOrEmpty("speakerIdFile", speakerIdFile);
        if (languageIdFile != null) {
            Checker.checkStringArgForEmpty("languageIdFile", languageIdFile);
        }

        this.xmlConfFile = xmlConfFile;
        this.speakerIdFile = speakerIdFile;
        this.languageIdFile = languageIdFile;
        this.calibrationFile = null;
    }

    public NVSLConfig(String speakerIdFile) {
        // Uses the default engine config NVSLEngine.xml and no language-ID file, so isLangID
        // returns false.
        this("NVSLEngine.xml", speakerIdFile, null);
    }

    public NVSLConfig(String speakerIdFile, String languageIdFile) {
        this("NVSLEngine.xml", speakerIdFile, languageIdFile);
    }

    /**
     * The prefix test is case-sensitive. For example, TDvoice.nsrpkg gives false, while
     * voice.nsrpkg and tdvoice.nsrpkg give true.
     */
    public boolean isTIMode() {
        return !speakerIdFile.startsWith("TD");
    }

    public boolean isLangID() {
        return languageIdFile != null;
    }

    public void setFalseMeanAndStd(float falseMean, float falseStd) {
        this.falseMean = falseMean;
        this.falseStd = falseStd;
    }

    public float getFalseMean() {
        return falseMean;
    }

    public float getFalseStdDeviation() {
        return falseStd;
    }

    public void setCalibrationFile(String calibrationFile) {
        this.calibrationFile = calibrationFile;
    }

    
    public float getMinAudioLength() {
        return minAudioLength;
    }

    public void setMinAudioLength(float minAudioLength) {
        this.minAudioLength = minAudioLength;
    }

    public float getMaxAudioLength() {
        return maxAudioLength;
    }

    public void setMaxAudioLength(float maxAudioLength) {
        this.maxAudioLength = maxAudioLength;
    }

    public float getMinSpeechLength() {
        return minSpeechLength;
    }

    public void setMinSpeechLength(float minSpeechLength) {
        this.minSpeechLength = minSpeechLength;
    }

    public float getMaxSpeechLength() {
        return maxSpeechLength;
    }

    public void setMaxSpeechLength(float maxSpeechLength) {
        this.maxSpeechLength = maxSpeechLength;
    }

    public float getAudioNoisyThreshold() {
        return audioNoisyThreshold;
    }

    public void setAudioNoisyThreshold(float audioNoisyThreshold) {
        this.audioNoisyThreshold = audioNoisyThreshold;
    }

    public float getAudioSoftThreshold() {
        return audioSoftThreshold;
    }

    public void setAudioSoftThreshold(float audioSoftThreshold) {
        this.audioSoftThreshold = audioSoftThreshold;
    }

    public float getAudioLoudThreshold() {
        return audioLoudThreshold;
    }

    public void setAudioLoudThreshold(float audioLoudThreshold) {
        this.audioLoudThreshold = audioLoudThreshold;
    }

    /**
     * The constructor rejects a null speakerIdFile, so this normally returns a non-null name.
     * String.replace removes every occurrence, not just a trailing one: spk.nsrpkg gives spk.
     */
    String getConfSetName() {
        String confSetName = null ;
        if ( speakerIdFile != null ) {
            // The config set name is the speaker id file without its .nsrpkg extension.
            confSetName = speakerIdFile.replace(".nsrpkg", "");
        }
        return confSetName;
    }

    @Override
    public JSONObject toJSON() {
        // The toolkit JSONObject supplies tryPut and is returned as the org.json type declared by
        // the interface. The calibration file and all length and level settings are not written.
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();

        o.tryPut(KEY_XMLCONFFILE, xmlConfFile);
        o.tryPut(KEY_SPKIDFILE, speakerIdFile);
        o.tryPut(KEY_LANGIDFILE, languageIdFile);
        o.tryPut(KEY_FALSEMEAN, Float.valueOf(falseMean));
        o.tryPut(KEY_FALSESTD, Float.valueOf(falseStd));

        return o;
    }

    public static NVSLConfig createFromJSON(org.json.JSONObject json) throws JSONException {
        // optString with a null default yields null for a missing key. A missing xml or speaker
        // file then makes the constructor check fail, and a missing language file just means
        // language ID is off.
        String xmlConfFile = json.optString(KEY_XMLCONFFILE, null);
        String speakerIdFile = json.optString(KEY_SPKIDFILE, null);
        String languageIdFile = json.optString(KEY_LANGIDFILE, null);

        // getDouble throws JSONException when a key is missing or not numeric. The double is
        // narrowed to float.
        float falseMean = (float)json.getDouble(KEY_FALSEMEAN);
        float falseStd = (float)json.getDouble(KEY_FALSESTD);

        NVSLConfig config = new NVSLConfig(xmlConfFile, speakerIdFile, languageIdFile);
        // The constructor leaves mean and std at their defaults, so the parsed values must be
        // applied afterwards.
        config.setFalseMeanAndStd(falseMean, falseStd);
        return config;
    }

}
