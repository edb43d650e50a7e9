package com.ixnotec.speechkit;

import org.json.JSONObject;

/**
 * The meaning the service gave a request, as JSON.
 */
public interface Interpretation {

    /**
     * The service's interpretation of the request, held as a JSON object.
     */
    JSONObject getResult();
}
