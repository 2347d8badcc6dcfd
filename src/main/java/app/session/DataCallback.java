/*
 * Single-method callback that receives the service's JSONObject answer to a request.
 */
package app.session;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a service request.
 */
public interface DataCallback {
    void onResult(JSONObject response);
}
