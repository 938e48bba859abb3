/*
 * Passes DownloadUtil's callbacks on to the listener of the owning DownloadTask. Success goes to
 * the UI thread, then through DownloadDelayRunnable and DownloadSuccessRunnable, so the listener
 * hears of it about 800 ms later. Progress is passed straight on, on whichever thread reports it.
 * Failure is sent to the UI thread as code 2.
 */
package com.pelnotra.tgsdklib.download;

import com.pelnotra.tgsdklib.TGADSDK;
import com.pelnotra.tgsdklib.request.DownloadUtil;

class DownloadListenerAdapter implements DownloadUtil.DownloadCallback {

    final DownloadTask owner;
    final String downloadPath;

    DownloadListenerAdapter(DownloadTask owner, String downloadPath) {
        this.owner = owner;
        this.downloadPath = downloadPath;
    }

    @Override
    public void onSuccess() {
        TGADSDK.sharedInstance().runAtUIThread(new DownloadDelayRunnable(this));
    }

    @Override
    public void onProgress(float p) {
        if (owner.listener != null) {
            owner.listener.onDownloading(p);
        }
    }

    @Override
    public void onFailure() {
        TGADSDK.sharedInstance().runAtUIThread(new Runnable() {
            @Override
            public void run() {
                if (owner.listener != null) {
                    owner.listener.onDownloadFailure(2);
                }
            }
        });
    }
}
