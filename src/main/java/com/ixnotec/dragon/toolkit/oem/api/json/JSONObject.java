package com.ixnotec.dragon.toolkit.oem.api.json;

import org.json.JSONException;

import java.util.Iterator;

/**
 * org.json.JSONObject with a put that does not throw.
 */
public class JSONObject extends org.json.JSONObject {

    public JSONObject() {
        super();
    }

    public JSONObject(String json) throws JSONException {
        super(json);
    }

    /**
     * Copies the entries of other; a null other gives an empty object.
     */
    public JSONObject(org.json.JSONObject other) {
        super();
        if (other != null) {
            Iterator<String> keys = other.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Entries that put rejects are dropped rather than failing the whole copy.
                tryPut(key, other.opt(key));
            }
        }
    }

    /**
     * Puts the value, returning false instead of throwing when the key or value is invalid.
     */
    public boolean tryPut(String key, Object value) {
        try {
            // A null value removes the key, as put does, and still returns true.
            put(key, value);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
