/*
 * Downloads a URL to a file path with one shared OkHttp client and reports the outcome through
 * DownloadCallback. get() lazily creates the instance that holds the client and a main-looper
 * Handler. download() deletes any old file and enqueues the request, and the OkHttp callback
 * streams the body to disk in 2048-byte reads. Progress and failure arrive on OkHttp's callback
 * thread, while success is posted to the main looper one second after the data is flushed.
 */
package com.pelnotra.tgsdklib.request;

import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadUtil {
    private static DownloadUtil downloadUtil;
    private final OkHttpClient okHttpClient;
    /**
     * Bound to the main looper when the instance is built, so the success post lands on the main
     * thread whichever thread first calls get().
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    public static DownloadUtil get() {
        if (downloadUtil == null) {
            downloadUtil = new DownloadUtil();
        }
        return downloadUtil;
    }

    private DownloadUtil() {
        // Connect, read and write timeouts are three minutes each, so a stalled transfer may wait
        // that long before onFailure runs.
        okHttpClient = new OkHttpClient().newBuilder()
                .addInterceptor(new LogInterceptor("TGSDK",false))
                .connectTimeout(3, TimeUnit.MINUTES)
                .readTimeout(3, TimeUnit.MINUTES)
                .writeTimeout(3, TimeUnit.MINUTES)
                .build();
    }

    public void download(final String url, final String path, final DownloadCallback callback) {
        final Request request = new Request.Builder()
                .url(url)
                .build();
        // The old file is removed before the request starts, so a failed download leaves nothing
        // from an earlier run at this path.
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                if(callback != null){
                    callback.onFailure();
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                InputStream is = null;
                byte[] buf = new byte[2048];
                int len = 0;
                FileOutputStream fos = null;
                try {
                    // isSuccessful covers only 2xx codes; any other status jumps to the catch
                    // block before the output file is opened.
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    is = response.body().byteStream();
                    // contentLength is -1 when the server sends no length; no progress is reported
                    // then.
                    long total = response.body().contentLength();
                    File file = new File(path);
                    fos = new FileOutputStream(file);
                    long sum = 0;
                    while ((len = is.read(buf)) != -1) {
                        sum += len;
                        fos.write(buf, 0, len);
                        // Progress is bytes written over total. With total 8192, the first full
                        // 2048-byte read reports 0.25. Reads can return fewer bytes than the
                        // buffer holds.
                        if (callback != null && total > 0) {
                            callback.onProgress(sum * 1.0f / total);
                        }
                    }
                    fos.flush();
                    // The 1000 ms delay means onSuccess runs after the finally block below has
                    // closed the file.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    },1000);
                } catch (Exception e) {
                    // Failures caught here are reported directly on the OkHttp thread, not through
                    // the handler.
                    if (callback != null) {
                        callback.onFailure();
                    }
                } finally {
                    try {
                        response.body().close();
                        if (is != null) is.close();
                    } catch (IOException e) {
                    }
                    try {
                        if (fos != null) fos.close();
                    } catch (IOException e) {
                    }
                }
            }
        });
    }

    /**
     * onProgress gets values from 0 to 1; onSuccess and onFailure carry no details.
     */
    public interface DownloadCallback {
        void onSuccess();

        void onProgress(float progress);

        void onFailure();
    }


    private String isExistDir(String saveDir) throws IOException {
        File downloadFile = new File(Environment.getExternalStorageDirectory(), saveDir);
        if (!downloadFile.mkdirs()) {
            downloadFile.createNewFile();
        }
        String savePath = downloadFile.getAbsolutePath();
        return savePath;
    }

    @NonNull
    private String getNameFromUrl(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

}
