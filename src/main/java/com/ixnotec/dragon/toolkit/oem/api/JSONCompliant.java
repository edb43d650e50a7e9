package com.ixnotec.dragon.toolkit.oem.api;

import org.json.JSONObject;

/**
 * A value that can be written as JSON.
 */
public interface JSONCompliant {

    JSONObject toJSON();
}
