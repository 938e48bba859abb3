package com.pelnotra.tgsdklib;

class ProgressUpdater implements Runnable {
    final ActivityPlayerListener listener;
    final int progress;
    final int total;

    ProgressUpdater(ActivityPlayerListener listener, int progress, int total) {
        this.listener = listener;
        this.progress = progress;
        this.total = total;
    }

    @Override
    public void run() {
        try {
            if (null != listener.activity.progressBar) {
                long p2 = (long) listener.activity.progressBar.getMax() * progress / total;
                listener.activity.progressBar.setProgress((int) p2);
            }
        } catch (Exception e) {

        }
    }
}
