/*
 * An OkHttp interceptor that logs each request's method and URL before passing it down the chain,
 * and the status code afterwards when showResponse is set. The response is returned unchanged.
 */
package com.pelnotra.tgsdklib.request;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request under the given tag, and its reply status when showResponse is set.
 */
class LogInterceptor implements Interceptor {

    private final String tag;
    private final boolean showResponse;

    LogInterceptor(String tag, boolean showResponse) {
        this.tag = tag;
        this.showResponse = showResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(tag, "--> " + request.method() + " " + request.url());
        // If proceed throws, the exception passes through and no reply line is logged.
        Response response = chain.proceed(request);
        if (showResponse) {
            Log.d(tag, "<-- " + response.code() + " " + request.url());
        }
        return response;
    }
}
