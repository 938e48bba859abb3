/*
 * Receives a parsed JSON reply or a failure message string.
 */
package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

public interface TGADRequestListener {
    void onPreloadSuccess(JSONObject response);
    void onPreloadFailure(String msg);
}
