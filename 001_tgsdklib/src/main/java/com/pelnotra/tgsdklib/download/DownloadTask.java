/*
 * Starts a file download for an Activity and reports how it goes to a TGADDownloadListener.
 * startDownload checks the file name and the Activity, and deletes any existing file at the target
 * path. It then sends willDownload to the UI thread and hands the URL to DownloadUtil together
 * with a DownloadListenerAdapter. That adapter carries later progress, success and failure back to
 * the same listener. The listener and mainHandler fields are package-visible so that the adapter
 * and its runnables can reach them.
 */
package com.pelnotra.tgsdklib.download;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.DownloadUtil;
import com.pelnotra.tgsdklib.utils.TGADUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class DownloadTask {

    /**
     * Held weakly so a pending task does not keep its Activity alive; once the Activity is
     * collected, startDownload fails with code 3.
     */
    private final WeakReference<Activity> activityRef;

    TGADDownloadListener listener;

    /**
     * Bound to the main looper, so the delayed success callback runs on the UI thread whichever
     * thread built the task.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    public DownloadTask(Activity context, TGADDownloadListener listener) {
        activityRef = new WeakReference<>(context);
        this.listener = listener;
    }

    /**
     * Code 3 means a missing file name, a collected Activity or an unexpected outer error; code
     * 2 means a failure in preparing or running the download.
     */
    public void startDownload(String url, String fileName) {
        try {
            Activity context = activityRef.get();
            // For an empty or null name, failure 3 is reported straight away on the calling
            // thread; every other failure path goes through runAtUIThread.
            if (TextUtils.isEmpty(fileName)) {
                if (listener != null) {
                    listener.onDownloadFailure(3);
                }
                return;
            } else {
                if (context == null) {
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadFailure(3);
                            }
                        }
                    });
                    return;
                }
                try {
                    String downloadPath = TGADUtil.getAbsoluteDownloadPath(context, fileName);
                    File file = new File(downloadPath);
                    // Any file already at the path is deleted before downloading; the result of
                    // delete is not checked.
                    if (file.exists()) {
                        file.delete();
                    }

                    // The listener hears that a download is starting before DownloadUtil is
                    // called; from then on, all results come through the adapter.
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.willDownload();
                            }
                        }
                    });
                    DownloadUtil.get().download(url, downloadPath, new DownloadListenerAdapter(DownloadTask.this, downloadPath));
                } catch (SecurityException e) {
                    e.printStackTrace();
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadFailure(2);
                            }
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onDownloadFailure(2);
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            // Covers anything thrown outside the inner try, such as by the direct listener call
            // for an empty name, and reports code 3.
            e.printStackTrace();

            TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onDownloadFailure(3);
                    }
                }
            });
        }
    }
}
