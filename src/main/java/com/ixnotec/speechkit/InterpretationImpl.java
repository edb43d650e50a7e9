/*
 * Holds an interpretation in public fields; getResult returns the stored JSON result as it is.
 */
package com.ixnotec.speechkit;

import org.json.JSONObject;

class InterpretationImpl implements Interpretation {

    public JSONObject result;
    public String version;
    public String format;

    @Override
    public JSONObject getResult() {
        return result;
    }
}
