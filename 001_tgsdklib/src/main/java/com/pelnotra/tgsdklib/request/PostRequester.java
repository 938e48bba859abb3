/*
 * Sends a JSON object by POST over HttpURLConnection and turns the reply into a success or failure
 * call on TGADRequestListener. Everything runs blocking on the caller's thread, and the listener
 * is called on that same thread. TGADConfig's json flag chooses both the Accept header and how a
 * 200 body is handled. The JSON path checks an "error" field, while the other path hands the body
 * to ResponseParser.parseJson and reports success. Streams and the connection are released in
 * finally on every path.
 */
package com.pelnotra.tgsdklib.request;

import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADConfig;
import com.pelnotra.tgsdklib.utils.ResponseParser;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

class PostRequester implements RequestService {

    @Override
    public void postJson(String url, JSONObject params, TGADRequestListener listener) {
        HttpURLConnection connection = null;
        DataOutputStream dataOutputStream = null;
        InputStream inputStream = null;

        // Read once per request, so a config change takes effect only on the next call.
        boolean isUseJson = TGADConfig.sharedInstance().json;

        TGADUtil.debug(params.toString());

        try {
            connection = (HttpURLConnection) new URL(url).openConnection();

            connection.setRequestProperty("Charset", "UTF-8");
            connection.setRequestProperty("User-Agent", "sgsdk." + "tgsdklib");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Accept", isUseJson ? "application/json" : "text/xml");

            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setDoInput(true);

            dataOutputStream = new DataOutputStream(connection.getOutputStream());
            // The body is always JSON encoded as UTF-8, whatever the Accept header asks for.
            dataOutputStream.write(params.toString().getBytes("UTF-8"));
            dataOutputStream.flush();
            dataOutputStream.close();

            int statusCode = connection.getResponseCode();
            // Only 200 counts as success. Other 2xx codes such as 204 fall to the failure branch
            // with the code appended, for example "网络请求错误:204".
            if (statusCode == HttpURLConnection.HTTP_OK) {

                inputStream = connection.getInputStream();
                String responseBody = ResponseParser.readStream(inputStream);

                TGADUtil.debug(responseBody);

                if (TextUtils.isEmpty(responseBody)) {
                    listener.onPreloadFailure("数据解析错误");
                    return;
                }

                if (isUseJson) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(responseBody);

                        // getString throws when the key is absent, so a JSON reply without an
                        // "error" field ends in the parse-failure branch below. A non-empty error
                        // value is passed on as the message.
                        if (!TextUtils.isEmpty(jsonObject.getString("error"))) {
                            listener.onPreloadFailure(jsonObject.getString("error"));
                        } else {
                            listener.onPreloadSuccess(jsonObject);
                        }
                    } catch (JSONException je) {
                        je.printStackTrace();
                        listener.onPreloadFailure("数据解析错误");
                    }
                } else {
                    // No error check happens here: whatever parseJson returns is reported as
                    // success.
                    JSONObject response = ResponseParser.parseJson(responseBody);
                    listener.onPreloadSuccess(response);
                }

            } else {
                listener.onPreloadFailure("网络请求错误:" + connection.getResponseCode());
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Connection, write and read errors all give the same message, with no status code.
            listener.onPreloadFailure("网络请求错误");
        } finally {
            try {
                if (dataOutputStream != null) {
                    dataOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public void checkConnection(String url) {
        try {
            new URL(url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
