/*
 * Holds the success flag and the log text of an ElVis adaptation request, and converts to and from
 * JSON with the keys "status" and "misclogging".
 */
package com.ixnotec.dragon.toolkit.elvis;

import com.ixnotec.dragon.toolkit.oem.api.JSONCompliant;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ElvisAdaptationResult holds the status and misc logging of an adaptation request.
 */
public class ElvisAdaptationResult implements JSONCompliant {

    private static final String KEY_STATUS = "status";
    private static final String KEY_MISCLOGGING = "misclogging";
    
    private final boolean _status;
    private final String _miscLogging;

    ElvisAdaptationResult(boolean status, String miscLogging) {
        _status = status;
        _miscLogging = miscLogging;
    }
    
    /**
     * @return The status of the adaptation request (true = successful).
     */
    public boolean getStatus() {
        return _status;
    }
    
    /**
     * @return The misc logging text of the adaptation request.
     */
    public String getMiscLogging() {
        return _miscLogging;
    }

    @Override
    public JSONObject toJSON() {
        // The toolkit JSONObject is returned where an org.json JSONObject is expected, and its
        // tryPut stores both fields.
        final com.ixnotec.dragon.toolkit.oem.api.json.JSONObject o = new com.ixnotec.dragon.toolkit.oem.api.json.JSONObject();
        o.tryPut(KEY_STATUS, _status);
        o.tryPut(KEY_MISCLOGGING, _miscLogging);
        return o;
    }

    public static ElvisAdaptationResult createFromJSON(JSONObject json) throws JSONException {
        // getBoolean and getString throw JSONException if either key is missing, so a partial
        // object yields no result.
        boolean status = json.getBoolean(KEY_STATUS);
        String miscLogging = json.getString(KEY_MISCLOGGING);
        return new ElvisAdaptationResult(status, miscLogging);
    }

    @Override
    public String toString() {
        // Only the status is printed; the log text is left out.
        return _status ? "true" : "false";
    }
}
