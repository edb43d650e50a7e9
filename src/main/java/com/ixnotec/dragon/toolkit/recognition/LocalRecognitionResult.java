/*
 * Base for local recognizer results that keeps the raw result as a JSON object, either parsed from
 * a string or taken as given, and logs it at debug level.
 */
package com.ixnotec.dragon.toolkit.recognition;

import com.ixnotec.dragon.toolkit.oem.api.Logger;
import com.ixnotec.dragon.toolkit.oem.api.internal.Checker;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class LocalRecognitionResult {
    protected final JSONObject _rawResult;

    public LocalRecognitionResult(String rawResultStr) {
        JSONObject json = null;
        Checker.checkStringArgForEmpty("rawResultStr", rawResultStr);
        Logger.debug(this, "" + rawResultStr);
        // A parse failure is only logged, so _rawResult stays null and getRawResult returns null
        // for that instance.
        try {
            json = new JSONObject(rawResultStr);
        } catch (JSONException e) {
            Logger.error(this, "Unable to parse raw result.", e);
        }
        this._rawResult = json;
    }

    public LocalRecognitionResult(JSONObject rawResult) {
        Checker.checkArgForNull("rawResult", rawResult);
        Logger.debug(this, "" + rawResult);
        this._rawResult = rawResult;
    }

    public JSONObject getRawResult() {
        return this._rawResult;
    }

    @Override
    public String toString() {
        return "LocalRecognitionResult [_rawResult=" + this._rawResult + "]";
    }
}
