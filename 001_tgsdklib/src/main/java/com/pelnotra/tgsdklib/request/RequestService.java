/*
 * Transport abstraction for posting JSON and probing a URL.
 */
package com.pelnotra.tgsdklib.request;

import org.json.JSONObject;

public interface RequestService {

    void postJson(String url, JSONObject params, TGADRequestListener listener);

    void checkConnection(String url);
}
