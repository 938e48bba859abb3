/*
 * Last step of the success chain: it gives the downloaded file's path to the task's listener and
 * skips the call when no listener is set.
 */
package com.pelnotra.tgsdklib.download;

class DownloadSuccessRunnable implements Runnable {

    final DownloadDelayRunnable delayRunnable;

    DownloadSuccessRunnable(DownloadDelayRunnable delayRunnable) {
        this.delayRunnable = delayRunnable;
    }

    @Override
    public void run() {
        if (delayRunnable.adapter.owner.listener != null) {
            delayRunnable.adapter.owner.listener.onDownloadSuccess(delayRunnable.adapter.downloadPath);
        }
    }
}
