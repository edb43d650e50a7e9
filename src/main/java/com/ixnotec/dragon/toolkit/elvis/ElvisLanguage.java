/*
 * Pairs an ElVis language id with a readable description and uses the id alone for equality and
 * JSON. createFromJSON does not build new objects: it looks the stored name up in
 * LangSpecs.ALL_LANGUAGES.
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An ElVis language: its id and description.
 */
public class ElvisLanguage implements JSONCompliant {
    private static final String KEY_NAME = "name";
    
    /**
     * An ElVis-scheme language id (e.g., 'en_US').
     */
    public final String name;
    /**
     * A description of the language (e.g., 'US English').
     */
    public final String description;

    /**
     * Package-private, so instances come from within this package, for example the LangSpecs list.
     */
    ElvisLanguage(String language, String description) {
        this.name = language;
        this.description = description;
    }
    
    @Override
    public String toString() {
        return description;
    }
    
    @Override
    public boolean equals(Object other) {
        // Only the name is compared; two instances with the same id but different descriptions are
        // equal.
        return (other != null && other instanceof ElvisLanguage && ((ElvisLanguage)other).name.equals(this.name));
    }
    
    @Override
    public JSONObject toJSON() {
        com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        // Only the id is written, because createFromJSON finds the description again through the
        // lookup.
        o.tryPut(KEY_NAME, name);
        return o;
    }

    public static ElvisLanguage createFromJSON(JSONObject json) throws JSONException {
        String name = json.getString(KEY_NAME);
        // The matching shared instance from LangSpecs is returned, so its description comes from
        // that list and not from the JSON.
        for (ElvisLanguage l : LangSpecs.ALL_LANGUAGES) {
            if (l.name.equals(name)) {
                return l;
            }
        }
        // An id that is not in ALL_LANGUAGES is rejected rather than turned into a new language.
        throw new JSONException("Invalid language name: " + name);
    }
}
