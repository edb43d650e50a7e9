package com.ixnotec.dragon.toolkit.vocalizer;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration to pass to {@link Vocalizer#load(VocalizerConfig, LoadListener)}, specifying which
 * language/voice you will be using with that Vocalizer instance until you request a different
 * configuration by then calling load() again.
 * <p>
 * If your application will use multiple languages or voices at the same time, create multiple
 * Vocalizer instances.
 * </p>
 * <p>
 * You may use one of:
 * <ul>
 * <li>just a {@link VocalizerLanguage}, or</li>
 * <li>just a {@link VocalizerVoice}, or</li>
 * <li>one of the above plus frequency value, as an integer from {@link Vocalizer.Frequencies}, or</li>
 * <li>one of the above plus gender value, as an integer from {@link Vocalizer.Genders}.</li>
 * </ul>
 * </p>
 * <p>
 * Instances are immutable.
 * </p>
 */
public final class VocalizerConfig implements JSONCompliant {

    private static final String KEY_FREQUENCY = "frequency";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_VOICE = "voice";

    /** See constructor parameter description. */
    final String language;
    /** See constructor parameter description. */
    final String voice;
    /** See constructor parameter description. */
    final int freqKhz;
    /** See {@link #VocalizerConfig(String, String, int, int)}. */
    final int gender;

    /**
     * Creates a new configuration for the given language,
     * as long as you don't query for Vocalizer which is using a different frequency.
     * @param   language    The language to use.
     * @throws  RuntimeException if the supplied language is null.
     */
    public VocalizerConfig(VocalizerLanguage language) {
        Checker.checkArgForNull("language", language);
        this.language = language.name;
        this.voice = null;
        this.freqKhz = 0;
        this.gender = 0;
    }
    
    /**
     * Creates a new configuration for the given language and voice,
     * as long as you don't query for a Vocalizer which is using a different frequency.
     * @param   voice   The voice to use.
     * @throws  RuntimeException if the supplied voice is null.
     */
    public VocalizerConfig(VocalizerVoice voice) {
        Checker.checkArgForNull("voice", voice);
        this.language = voice.language.name;
        this.voice = voice.name;
        this.freqKhz = 0;
        this.gender = 0;
    }

    /**
     * Creates a new configuration for the given language,
     * as long as you don't query for Vocalizer which is using a different frequency.
     * @param   language    The language to use.
     *
     * @see     Vocalizer.Languages
     */
    public VocalizerConfig(String language) {
        Checker.checkStringArgForNullOrEmpty("language", language);
        this.language = language;
        this.voice = null;
        this.freqKhz = 0;
        this.gender = 0;
    }
    
    /**
     * Creates a new configuration for the given language and voice,
     * as long as you don't query for a Vocalizer which is using a different frequency.
     * You must set both language and voice parameters at the same time,
     * or one to null / empty to let Vocalizer select a default voice
     * for that language.
     *
     * @param   language    The language to use.
     * @param   voice       The voice to use (may be null if unknown).
     *
     * @see     Vocalizer.Languages
     * @see     Vocalizer.Voices
     */
    public VocalizerConfig(String language, String voice) {
    	Checker.checkStringArgsForAllNullOrEmpty("language and voice", language, voice);
        this.language = language;
        this.voice = voice;
        this.freqKhz = 0;
        this.gender = 0;
    }

    /**
     * Creates a new configuration for the given language at the given frequency.
     * @param   language    The language to use.
     * @param   freqKhz     The frequency to use, as an integer value.
     * @throws RuntimeException if freqKhz is not valid
     *
     * @see     Vocalizer.Languages
     * @see     Vocalizer.Frequencies
     */
    public VocalizerConfig(String language, int freqKhz) {
        Checker.checkStringArgForNullOrEmpty("language", language);
        // 0 means no frequency preference; only 8, 11, 16 and 22 are otherwise accepted.
        Checker.checkArgForCondition("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", freqKhz == 0 || freqKhz == 8 || freqKhz == 11 || freqKhz == 16 || freqKhz == 22);

        this.language = language;
        this.voice = null;
        this.freqKhz = freqKhz;
        this.gender = 0;
    }

    /**
     * Creates a new configuration for the given language at the given frequency.
     * @param   language    The language to use.
     * @param   voice       The voice to use (the voice will be of the specified language).
     * @param   freqKhz     The frequency to use, as an integer value.
     * @throws RuntimeException if language, voice or freqKhz is not valid
     *
     * @see     Vocalizer.Languages
     * @see     Vocalizer.Voices
     * @see     Vocalizer.Frequencies
     */
    public VocalizerConfig(String language, String voice, int freqKhz) {
        Checker.checkStringArgsForAllNullOrEmpty("language and voice", language, voice);
        Checker.checkArgForCondition("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", freqKhz == 0 || freqKhz == 8 || freqKhz == 11 || freqKhz == 16 || freqKhz == 22);
        this.language = language;
        this.voice = voice;
        this.freqKhz = freqKhz;
        this.gender = 0;
    }

    /**
     * Creates a new configuration for the given language at the given frequency and the given gender
     * @param   language    The language to use.
     * @param   voice       The voice to use (the voice will be of the specified language).
     * @param   freqKhz     The frequency to use, as an integer value.
     * @param   gender      The gender to use, as an integer value.
     * @throws RuntimeException if language, voice, gender or freqKhz is not valid
     *
     * @see     Vocalizer.Languages
     * @see     Vocalizer.Voices
     * @see     Vocalizer.Frequencies
     * @see     Vocalizer.Genders
     */
    public VocalizerConfig(String language, String voice, int freqKhz, int gender) {
        Checker.checkStringArgsForAllNullOrEmpty("language and voice", language, voice);
        Checker.checkArgForCondition("freqKhz", "equals to one of the values from \"Vocalizer.Frequencies\" class", freqKhz == 0 || freqKhz == 8 || freqKhz == 11 || freqKhz == 16 || freqKhz == 22);
        // 0 means no gender preference; 1 and 2 are the only other accepted values.
        Checker.checkArgForCondition("gender", "equals to one of the values from \"Vocalizer.Genders\" class", gender == 0 || gender == 1 || gender == 2);

        this.language = language;
        this.voice = voice;
        this.gender = gender;
        this.freqKhz = freqKhz;
    }

    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        o.tryPut(KEY_LANGUAGE, this.language);
        o.tryPut(KEY_VOICE, this.voice);
        o.tryPut(KEY_FREQUENCY, this.freqKhz);
        o.tryPut(KEY_GENDER, this.gender);
        return o;
    }
    
    /**
     * Creates a VocalizerConfig object from a JSONObject
     * @param   json        The JSONObject to convert.
     * @return  a VocalizerConfig instance.
     * @throws  JSONException if the JSONObject is not convertible to a VocalizerConfig.
     */
    public static VocalizerConfig createFromJSON(JSONObject json) throws JSONException {
        // Missing frequency or gender read as 0. When language is absent the voice key becomes
        // required, and getString throws JSONException if it is missing; the constructor then
        // applies the same checks as direct creation.
        final int freqKhz = json.optInt(KEY_FREQUENCY, 0);
        final int gender = json.optInt(KEY_GENDER, 0);
        final String language = json.optString(KEY_LANGUAGE, null);
        final String voice;
        if ( language == null ) {
            voice = json.getString(KEY_VOICE);
        } else {
            voice = json.optString(KEY_VOICE, null);
        }
        return new VocalizerConfig(language, voice, freqKhz, gender);
    }
}
