/*
 * Callback pair for ServerRequest: the parsed JSON on success, and no detail on failure.
 */
package com.galbeto.jalebi.json;

import org.json.JSONObject;

public interface ServerResponseInterface {
    void onSuccess(JSONObject jsonObject);
    void onFailure();
}
